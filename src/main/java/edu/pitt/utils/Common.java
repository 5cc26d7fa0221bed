/*
 * Holds shared constants and static helpers: log-tag formatting, a GCM on/off check, decryption of
 * values kept encrypted in private fields, and opening another app or its store page. getValue
 * finds a field by name through reflection, Base64-decodes its text, and decrypts it with
 * JNCryptor using a password built from two private constants. The public key constants hold the
 * names of those private fields, and callers pass them to getValue.
 */
package edu.pitt.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import java.lang.reflect.Field;
import java.nio.charset.Charset;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.CryptorException;
import org.cryptonode.jncryptor.JNCryptor;

public final class Common
{
    //constants
    public static final String TAG = "HighPointAndroid";
    public static final String LOGOUT_ACTION = "edu.pitt.mypittmobile.ACTION_LOGOUT";
    public static final String HPM_VERB_KEY = "keyVerb";
    public static final String HPM_DIRECTOBJECT_KEY = "keyDirectObject";
    public static final int NOTIFICATION_ID = 1337;

    //values that can be accessed at runtime
    public static final String API_KEY = "API_KEY_VAL";
    public static final String GOOGLE_KEY = "GOOGLE_VAL";
    public static final String SENDER_ID = "SENDER_ID_VAL";

    //Hidden values (use getValue to get cleartext)
    private static final String API_KEY_VAL = "AwE4RGV8WflJYAHf61XCvpcLLi0macR/WRgdpbOJZBCz4U2vVnErlaU62itJ4qlJIU2m79rsJewv+FhyouTc5hswN9lRcKzm68WPvGLUnEgCAvXF3p6bxDBvBdjMPMdRZbhFpKLpwb1t3dOrQJS7qDmo";
    private static final String GOOGLE_VAL = "AwFQ/Kqz9i2iCnARcxlu0ltQsTdYcG3te6OxoWCRKzb5tWxTyGkrtE/YyLyiVxu+YYEBV7+Y1cPWPJzMDjD7/k1BL5lZU8hUBvn6LXwcEzcMw8AtwhhmR0t41FlYjYyRohJvN2cf675DH0KvzpnfpwDE";
    private static final String SENDER_ID_VAL = "AwGm/YE3T7qu4aP9mvl9ttAZi0M+G83iUkLF/VUKKUgXwC1R+gMb281Q2bKez+OgrI2Ib6LYy6Tjhexb/V9ZDZe4i+86wKHBjCZDZu4Qen4007ZaKHfWqzLPdyamqy5iR8fJh1M9nhWe0/hnKyVZ/hbM";
    private static final String k4YearInst = "University";
    private static final String k2YearInst = "College";

    /*
     * Helper method for formatting a TAG.
     */
    public static String generateTag(String suffix)
    {
        // Example: generateTag("WebService") gives TAG followed by ".WebService".
        return String.format("%s.%s", TAG, suffix);
    }

    public static boolean isGcmEnabled()
    {
        // Checks the stored encrypted text without decrypting it, so it only tells whether a
        // sender id is configured.
        return !SENDER_ID_VAL.isEmpty();
    }

    /*
     * Convenience method for getting unencrypted values
     */
    public static String getValue(String name)
    {
        // Scans all declared fields; the name must match exactly, such as "GOOGLE_VAL".
        Field[] fields = Common.class.getDeclaredFields();
        String cleartext = null;

        for(Field i : fields)
        {
            if(i.getName().equals(name))
            {
                Field f = i;

                try
                {
                    // Field.get ignores its object argument for static fields, and Common may read
                    // its own private fields without setAccessible.
                    byte[] encrypted = Base64.decode((String) f.get(Common.class), Base64.DEFAULT);
                    StringBuilder pwdBuilder = new StringBuilder();

                    pwdBuilder.append(Common.k4YearInst);
                    pwdBuilder.append("|");
                    pwdBuilder.append(Common.k2YearInst);
                    // The password is the two private constants joined by "|"; changing either one
                    // makes every stored value undecryptable.
                    String pwd = pwdBuilder.toString();

                    JNCryptor cryptor = new AES256JNCryptor();
                    byte[] decryptedData = cryptor.decryptData(encrypted, pwd.toCharArray());
                    cleartext = new String(decryptedData, Charset.forName("UTF-8"));
                }
                catch(IllegalArgumentException | IllegalAccessException | CryptorException e)
                {
                    // Failures are logged and null is returned, as it is when no field has the
                    // given name.
                    Log.e(Common.TAG, e.getLocalizedMessage());
                }
            }
        }

        return cleartext;
    }

    static public void launchPackageNamed(Context context, String packageName)
    {
        PackageManager manager = context.getPackageManager();
        Intent launchIntent;

        if(isPackageInstalled(manager, packageName))
        {
            launchIntent = manager.getLaunchIntentForPackage(packageName);
        }
        else
        {
            launchIntent = new Intent(Intent.ACTION_VIEW);
            launchIntent.setData(Uri.parse("market://details?id=" + packageName));
        }

        context.startActivity(launchIntent);
    }

    static private boolean isPackageInstalled(PackageManager packageManager, String packageName)
    {
        boolean found;
        try
        {
            // Used only as an existence test: an unknown package throws NameNotFoundException,
            // which maps to false.
            packageManager.getPackageInfo(packageName, 1);
            found = true;
        }
        catch(PackageManager.NameNotFoundException localNameNotFoundException)
        {
            found = false;
        }

        return found;
    }
}
