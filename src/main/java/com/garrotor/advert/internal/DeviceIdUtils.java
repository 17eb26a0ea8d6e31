package com.garrotor.advert.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class DeviceIdUtils
{
    private File storageDir;

    private File vidFile;

    public DeviceIdUtils()
    {
        File root = Environment.getExternalStorageDirectory();
        storageDir = new File( root.getPath(), "garrotor" );
        vidFile = new File( storageDir, "vid" );
    }

    public String getGoogleAdvertisingIdFromPref( SharedPreferences prefs )
    {
        return prefs.getString( "g_id", null );
    }

    public boolean getGoogleAdvertisingIsLATFromPref( SharedPreferences prefs )
    {
        return prefs.getBoolean( "g_isLAT", false );
    }

    void saveGoogleAdvertisingIdToPref( Context context, SharedPreferences prefs, AdvertisingIdClient.Info adInfo )
    {
        if ( adInfo != null )
        {
            prefs.edit()
                    .putString( "g_id", adInfo.getId() )
                    .putBoolean( "g_isLAT", adInfo.isLimitAdTrackingEnabled() )
                    .apply();
        }
        else // remove item
        {
            prefs.edit()
                    .remove( "g_id" )
                    .remove( "g_isLAT" )
                    .apply();
        }
    }

    public String getVerveAdvertisingIdFromPref( SharedPreferences prefs )
    {
        return prefs.getString( "v_id", null );
    }

    void saveVerveAdvertisingIdToPref( SharedPreferences prefs, String id )
    {
        prefs.edit().putString( "v_id", id ).apply();
    }

    /**
     * Used to retrieve advertising id info
     * @param context
     * @return advertising id info or null if the info cannot be retrieved
     */
    public AdvertisingIdClient.Info getGoogleAdvertisingIdInfo( Context context )
    {
        AdvertisingIdClient.Info id = null;
        try
        {
            id = AdvertisingIdClient.getAdvertisingIdInfo( context );
        }
        catch ( IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException exc )
        {
        }
        catch ( Exception e )
        {
            Logger.logWarning( "GooglePlayServices not available", e );
        }
        return id;
    }

    /**
     * Loads Verve Advertising Id from SharedPreferences and external file. If the Verve Advertising Id is found in one
     * but not the other then it synchronizes both SharedPreference and external file.
     *
     * If the Verve Advertising Id is not found in either SharedPreference or external file then a new one is created
     * then saved in both.
     *
     * @param context Context
     * @param defaultPrefs shared preferences of the application
     * @return Verve Advertising Id
     */
    public String loadOrCreateVerveAdvertisingId( Context context, SharedPreferences defaultPrefs )
    {
        Logger.logDebug( "Loading VerveAdvertisingId from SharedPreferences and file." );

        String verveAdvertisingId = getVerveAdvertisingIdFromPref( defaultPrefs );
        String verveAdvertisingIdFileVersion = readVerveAdvertisingIdFromFile();

        if ( verveAdvertisingId != null )
        {
            if ( verveAdvertisingIdFileVersion != null )
            {
                // Both are present...
                if ( verveAdvertisingId.equals( verveAdvertisingIdFileVersion ) )
                {
                    // Both are in sync.
                    Logger.logDebug( "VerveAdvertisingId found in SharedPreferences and file (" + verveAdvertisingId + ")." );
                }
                else
                {
                    // Both are present but not in sync. Use the version from file.
                    Logger.logDebug("VerveAdvertisingId found in SharedPreferences (" + verveAdvertisingId + ") but not the same as in file (" + verveAdvertisingIdFileVersion + "). Updating SharedPreferences.");
                    verveAdvertisingId = verveAdvertisingIdFileVersion;
                    saveVerveAdvertisingIdToPref( defaultPrefs, verveAdvertisingId );
                }
            }
            else
            {
                // VerveAdvertisingId is not in file but present in prefs. Save it in file.
                Logger.logDebug( "VerveAdvertisingId found in SharedPreferences (" + verveAdvertisingId + ") but not in file. Saving it to file." );
                writeVerveAdvertisingIdToFile( verveAdvertisingId );
            }
        }
        else
        {
            if ( verveAdvertisingIdFileVersion != null )
            {
                // VerveAdvertisingId is not in prefs but present in file. Retrieve it then save it in prefs.
                verveAdvertisingId = verveAdvertisingIdFileVersion;
                Logger.logDebug( "VerveAdvertisingId not found in SharedPreferences but found in file (" + verveAdvertisingId + "). Updating SharedPreferences." );
                saveVerveAdvertisingIdToPref( defaultPrefs, verveAdvertisingId );
            }
            else
            {
                // VerveAdvertisingId is not in prefs neither in file. Generate it, save it to file and prefs.
                Logger.logDebug( "VerveAdvertisingId not found." );
                verveAdvertisingId = UUID.randomUUID().toString();
                Logger.logDebug( "New random VerveAdvertisingId (" + verveAdvertisingId + ") created. Updating SharedPreferences and saving it to file." );
                saveVerveAdvertisingIdToPref( defaultPrefs, verveAdvertisingId );
                writeVerveAdvertisingIdToFile( verveAdvertisingId );
            }
        }

        return verveAdvertisingId;
    }

    /**
     * Reads Verve Advertising Id from external file. The method does not try to create it if it does not exist. In this
     * case null is returned.
     *
     * @return stored Verve Advertising Id
     */
    private String readVerveAdvertisingIdFromFile()
    {
        String content = null;

        if ( vidFile.exists() )
        {
            RandomAccessFile reader = null;
            try
            {
                reader = new RandomAccessFile( vidFile, "r" );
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
     * Writes Verve Advertising Id to external file. The method also creates the parent directory on the external
     * storage. If the external storage is not available, does nothing.
     *
     * @param verveAdvertisingId Verve Advertising Id
     */
    private void writeVerveAdvertisingIdToFile( String verveAdvertisingId )
    {
        if ( storageDir.exists() || storageDir.mkdirs() )
        {
            FileOutputStream fout = null;
            try
            {
                fout = new FileOutputStream( vidFile );
                fout.write( verveAdvertisingId.getBytes() );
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

    /**
     * Sets request UID:
     * - Call Google Play Services to get ID
     *   + if successful, store ID in shared prefs and set UI to ID and UIS to 'g' ('gr' if limit ad tracking is enabled)
     *   + if not, retrieve ID from shared prefs or use ID from file if there is no ID in shared prefs --> set UI to it and UIS to 'v'
     *
     * @param request Request data
     * @param context Application context
     */
    public void setRequestUID( BaseRequest request, Context context )
    {
        setRequestUID( request, context, context.getSharedPreferences( "verveapi", 0 ) );
    }

    public void setRequestUID( BaseRequest request, Context context, SharedPreferences prefs )
    {
        AdvertisingIdClient.Info adInfo = getGoogleAdvertisingIdInfo( context );
        if ( adInfo != null )
        {
            request.setUi( adInfo.getId() );
            request.setUis( adInfo.isLimitAdTrackingEnabled() ? "gr" : "g" );
        }
        else
        {
            // use Verve Id
            String verveAvertisingId = loadOrCreateVerveAdvertisingId( context, prefs );
            request.setUi( verveAvertisingId );
            request.setUis( "v" );
        }

        // save Google advertising id to shared preferences
        saveGoogleAdvertisingIdToPref( context, prefs, adInfo );
    }

    /**
     * Sets request UID on the current thread using data from shared preferences.
     *
     * @param request the Request
     * @param prefs the application's shared preferences
     */
    public void setRequestUIDFromPreferences( BaseRequest request, SharedPreferences prefs )
    {
        String verveAdvertisingId = getVerveAdvertisingIdFromPref( prefs );
        String googleAdvertisingId = getGoogleAdvertisingIdFromPref( prefs );
        boolean googleAdvertisingIdIsLAT = getGoogleAdvertisingIsLATFromPref( prefs );

        if ( googleAdvertisingId != null )
        {
            // Google advertising id
            request.setUi( googleAdvertisingId );
            request.setUis( googleAdvertisingIdIsLAT ? "gr" : "g" );
        }
        else
        {
            // Verve ID
            request.setUi( verveAdvertisingId );
            request.setUis( "v" );
        }
    }

}
