/*
 * Supplies the expansion-file downloader with its public key and salt, reading both from the
 * application's own manifest meta-data. Both getters look up the package's ApplicationInfo with
 * GET_META_DATA. When the lookup or any later step fails, they log the failure and return null.
 */
package com.rennono.lib.android.obb;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public abstract class OasisDownloaderService extends DownloaderService {

    protected static final int SALT_LENGTH = 20;

    @Override
    public String getPublicKey() {
        try
        {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            return ai.metaData.getString("com.googleplay.ApplicationId");
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.e("MLogger debug", "OasisDownloaderService >> public key not found in manifest");
            return null;
        }
        catch(Exception e)
        {
            Log.e("MLogger debug", "OasisDownloaderService >> exception when get public key");
            return null;
        }
    }

    @Override
    public byte[] getSALT() {
        try
        {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            String value = ai.metaData.getString("com.oasis.games.android.Salt");
            // The salt is stored as one comma-separated string of decimal values. Exactly
            // SALT_LENGTH (20) entries are required, and each must fit in a byte (-128 to 127) or
            // parseByte throws. The generic catch turns that into a null return, as it does for
            // missing meta-data.
            String[] strings = value.split(",");
            if(strings.length != SALT_LENGTH) throw new Exception();
            byte[] salt = new byte[strings.length];
            for(int i=0; i<strings.length; i++)
            {
                salt[i] = Byte.parseByte(strings[i]);
            }
            return salt;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.e("MLogger debug", "salt not found in manifest");
            return null;
        }
        catch(Exception e)
        {
            Log.e("MLogger debug", "exception when get salt");
            return null;
        }
    }

}
