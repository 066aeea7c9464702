package com.lorrizo.drive;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * Finishes the update that UpdateManager started: when DownloadManager reports the pending
 * download complete, the file is checked against the SHA-256 from the update JSON and only then
 * handed to the package installer. Any other download id is not ours and is ignored.
 */
public final class UpdateDownloadReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) return;
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
        SharedPreferences prefs = UpdateManager.getPrefs(context);
        if (id == -1L || id != prefs.getLong(UpdateManager.KEY_PENDING_DOWNLOAD_ID, -1L)) return;
        String expected = prefs.getString(UpdateManager.KEY_PENDING_SHA256, "");
        // The keys are cleared whatever the outcome, so a repeated broadcast does nothing.
        prefs.edit()
                .remove(UpdateManager.KEY_PENDING_DOWNLOAD_ID)
                .remove(UpdateManager.KEY_PENDING_SHA256)
                .apply();

        DownloadManager manager =
                (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        File file = null;
        boolean ok = false;
        try (Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(id))) {
            if (cursor != null && cursor.moveToFirst()) {
                String localUri = cursor.getString(
                        cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI));
                if (localUri != null) file = new File(Uri.parse(localUri).getPath());
                ok = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                        == DownloadManager.STATUS_SUCCESSFUL && file != null && file.isFile();
            }
            // An empty expected digest means the JSON gave none, so there is nothing to compare.
            if (ok && expected != null && !expected.isEmpty()) {
                ok = expected.equalsIgnoreCase(sha256(file));
            }
        } catch (Throwable ignored) {
            ok = false;
        }

        if (!ok) {
            if (file != null) file.delete();
            Toast.makeText(context, UpdateManager.tr(context,
                    "The update download failed or could not be verified. Please try again.",
                    "Tải bản cập nhật thất bại hoặc không xác minh được. Hãy thử lại."),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // The installer reads the file through DownloadManager's content URI, which it may
        // open with the read grant below.
        Intent install = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(manager.getUriForDownloadedFile(id),
                        "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(install);
        } catch (Throwable ignored) {
            Toast.makeText(context, UpdateManager.tr(context,
                    "Unable to open the installer.",
                    "Không thể mở trình cài đặt."),
                    Toast.LENGTH_LONG).show();
        }
    }

    /** Lower-case hex, as the update JSON writes it. */
    private static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) hex.append(String.format(Locale.US, "%02x", b));
        return hex.toString();
    }
}
