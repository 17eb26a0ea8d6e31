package com.garrotor.advert.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.provider.Settings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class DeviceIdUtils_old
{
    private File storageDir;

    private File idFile;

    @ Deprecated
    public DeviceIdUtils_old()
    {
        File root = Environment.getExternalStorageDirectory();
        storageDir = new File( root.getPath(), "garrotor" );
        idFile = new File( storageDir, "id" );
    }

    /**
     * Loads Device ID from SharedPreferences and external file. If the device ID is found in one but not the other
     * then it synchronizes both SharedPreference and external file.
     *
     * If the Device ID is not found in either SharedPreference or external file then a new one is created then saved
     * in both.
     *
     * The order of creation is
     *
     * 1 - ANDROID_ID, if present
     * 2 - Random UID
     *
     * @param context Context
     * @param defaultPrefs shared preferences of the application
     * @return Device ID
     */
    public String loadOrCreateDeviceId( Context context, SharedPreferences defaultPrefs )
    {
        Logger.logDebug( "Loading DeviceId from SharedPreferences and file." );

        String deviceId = defaultPrefs.getString( "uid", null );
        String deviceIdFileVersion = readDeviceIdFromFile();

        if ( deviceId != null )
        {
            if ( deviceIdFileVersion != null )
            {
                // Both are present...
                if ( deviceId.equals( deviceIdFileVersion ) )
                {
                    // Both are in sync.
                    Logger.logDebug( "DeviceId found in SharedPreferences and file (" + deviceId + ")." );
                }
                else
                {
                    // Both are present but not in sync. Use the version from file.
                    Logger.logDebug( "DeviceId found in SharedPreferences (" + deviceId + ") but not the same as in file (" + deviceIdFileVersion + "). Updating SharedPreferences." );
                    deviceId = deviceIdFileVersion;
                    defaultPrefs.edit().putString( "uid", deviceId ).apply();
                }
            }
            else
            {
                // Device id is not in file but present in prefs. Save it in file.
                Logger.logDebug( "DeviceId found in SharedPreferences (" + deviceId + ") but not in file. Saving it to file." );
                writeDeviceIdToFile( deviceId );
            }
        }
        else
        {
            if ( deviceIdFileVersion != null )
            {
                // Device id is not in prefs but present in file. Retrieve it then save it in prefs.
                deviceId = deviceIdFileVersion;
                Logger.logDebug( "DeviceId not found in SharedPreferences but found in file (" + deviceId + "). Updating SharedPreferences." );
                defaultPrefs.edit().putString( "uid", deviceId ).apply();
            }
            else
            {
                // Device id is not in prefs neither in file. Generate it, save it to file and prefs.
                Logger.logDebug( "DeviceId not found." );
                deviceId = Settings.Secure.getString( context.getContentResolver(), Settings.Secure.ANDROID_ID );
                if ( deviceId != null && deviceId.length() != 0 && !deviceId.equals( "dead00beef" ) && !deviceId.equals( "9774d56d682e549c" ) )
                {
                    deviceId = md5Hex( deviceId );
                    Logger.logDebug( "New ANDROID_ID DeviceId (" + deviceId + ") created." );
                }
                else
                {
                    deviceId = UUID.randomUUID().toString();
                    Logger.logDebug( "New random DeviceId (" + deviceId + ") created." );
                }
                Logger.logDebug( "Updating SharedPreferences and saving it to file." );
                defaultPrefs.edit().putString( "uid", deviceId ).apply();
                writeDeviceIdToFile( deviceId );
            }
        }

        return deviceId;
    }

    /**
     * Reads Device ID from external file. The method does not try to create it if it does not exist. In this case
     * null is returned.
     *
     * @return stored Device ID
     */
    private String readDeviceIdFromFile()
    {
        String content = null;

        if ( idFile.exists() )
        {
            RandomAccessFile reader = null;
            try
            {
                reader = new RandomAccessFile( idFile, "r" );
                byte[] buf = new byte[(int) reader.length()];
                reader.readFully( buf );
                content = new String( buf );
            }
            catch ( FileNotFoundException exc )
            {
                Logger.logWarning( "File cannot be opened.", exc );
            }
            catch ( IOException exc )
            {
                Logger.logWarning( "I/O error.", exc );
            }
            finally
            {
                if ( reader != null ) try
                {
                    reader.close();
                }
                catch ( IOException exception )
                {
                    ;
                }
            }
        }

        return content;
    }

    /**
     * Writes Device ID to external file. The method also creates the parent directory on the external storage.
     * If the external storage is not available, does nothing.
     *
     * @param deviceId Device UID
     */
    private void writeDeviceIdToFile( String deviceId )
    {
        if ( storageDir.exists() || storageDir.mkdirs() )
        {
            FileOutputStream fout = null;
            try
            {

                fout = new FileOutputStream( idFile );
                fout.write( deviceId.getBytes() );
            }
            catch ( FileNotFoundException exc )
            {
                Logger.logWarning( "File cannot be opened.", exc );
            }
            catch ( IOException e )
            {
                Logger.logWarning( "I/O error.", e );
            }
            finally
            {
                if ( fout != null )
                {
                    try
                    {
                        fout.close();
                    }
                    catch ( IOException e )
                    {

                    }
                }
            }
        }
        else
        {
            Logger.logDebug( "Cannot create directory on external storage." );
        }
    }

    /*
     * Get the md5 in hexadecimal
     */
    private String md5Hex( String in )
    {
        if ( in == null )
            return null;

        MessageDigest digester;
        try
        {
            digester = MessageDigest.getInstance( "MD5" );
        }
        catch ( NoSuchAlgorithmException e )
        {
            throw new IllegalStateException( "We need md5", e );
        }
        digester.update( in.getBytes() );
        byte[] hash = digester.digest();
        BigInteger bi = new BigInteger( 1, hash );

        String result = bi.toString( 16 );
        while ( result.length() < 32 )
        { //40 for SHA-1
            result = "0" + result;
        }
        return result;
    }
    
    
    
    /**
     * Takes the Device UID and checks if this UID was created from ANDROID_ID
     * 
     * @param context       Application context
     * @param uid           Device UID
     * @return              true if the uid was created from ANDROID_ID of false otherwise
     */
    public boolean isDeviceIdMD5HashOfAndroidId( Context context, String uid )
    {
        if ( uid == null )
            return false;

        // Get ANDROID_ID
        String androidId = Settings.Secure.getString( context.getContentResolver(), Settings.Secure.ANDROID_ID );

        // create md5 hash
        String hash = "";
        if ( androidId != null && androidId.length() > 0 )
        {
            hash = md5Hex( androidId );
        }

        // if created hash does match uid --> is created from ANDROID_ID
        // if not ==> random UID
        return uid.equals( hash );
    }

}
