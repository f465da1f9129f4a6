/*
 * Opens and maintains the app's SQLite database through ORMLite, and has two ways of filling it.
 * Through the helper, a new file gets empty tables for every entity, and a version change drops
 * all of them and recreates them. Separately, createDatabaseFromAssets replaces a missing or older
 * file with one assembled from numbered asset parts. It uses checkDataBase to judge the file on
 * disk and copyDataBase to write the new one. The constructor must run first, since it sets the
 * static DATABASE_PATH that both of those read. doCopyDBToSDCard copies the database file out to
 * external storage.
 */
package dk.tallazo.coop.generic.db;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Environment;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import dk.tallazo.android.core.LogWrapper;
import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.core.Util;
import dk.tallazo.coop.generic.data.entities.opskrift.Billed;
import dk.tallazo.coop.generic.data.entities.opskrift.DelOpskrift;
import dk.tallazo.coop.generic.data.entities.opskrift.DelOpskriftToOpskriftMap;
import dk.tallazo.coop.generic.data.entities.opskrift.EnergiFordeling;
import dk.tallazo.coop.generic.data.entities.opskrift.Ingrediens;
import dk.tallazo.coop.generic.data.entities.opskrift.KUKPairToOpskriftMap;
import dk.tallazo.coop.generic.data.entities.opskrift.Kategori;
import dk.tallazo.coop.generic.data.entities.opskrift.KategoriAndUnderkategoriPair;
import dk.tallazo.coop.generic.data.entities.opskrift.Maerke;
import dk.tallazo.coop.generic.data.entities.opskrift.Opskrift;
import dk.tallazo.coop.generic.data.entities.opskrift.Underkategori;
import dk.tallazo.coop.generic.data.entities.shoppinglist.ShoppingListIngredient;
import dk.tallazo.coop.generic.data.entities.shoppinglist.ShoppingListItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	public static final String LOG_TAG = DatabaseHelper.class.getSimpleName();
	/**
	 * Base name of the asset parts; copyDataBase appends .001, .002 and so on to it.
	 */
	private static final String DATABASE_SOURCE_NAME = "opskrieft";
	/**
	 * Passed to the helper, where a lower stored version makes onUpgrade rebuild every table, and
	 * compared in checkDataBase, where a file below it is deleted; raising it triggers both.
	 */
	private static final int DATABASE_VERSION = 44;
	/**
	 * A string resource id, not a name; each use resolves it with Context.getString.
	 */
	public static final int DATABASE_NAME = R.string.irma_opskrieft_db;

    private static final String LOG_NAME = DatabaseHelper.class.getSimpleName();
    /**
     * Static and written by each constructor call; checkDataBase and copyDataBase build the
     * database file path from it.
     */
    public static String DATABASE_PATH;
    private Context mContext;

    public DatabaseHelper(final Context context) {
		super(context, context.getString(DATABASE_NAME), null, DATABASE_VERSION);
        mContext = context;
        final String packageName = context.getPackageName();
        DATABASE_PATH = "/data/data/" + packageName + "/databases/";
	}

	@Override
	public void onCreate(final SQLiteDatabase sqLiteDatabase, final ConnectionSource connectionSource) {
		LogWrapper.d(LOG_TAG, "onCreate");
		// Any SQLException is only logged, and the tables after the failing one are not created.
		try {
			TableUtils.createTable(connectionSource, Maerke.class);
			TableUtils.createTable(connectionSource, Ingrediens.class);
			TableUtils.createTable(connectionSource, DelOpskrift.class);
			TableUtils.createTable(connectionSource, EnergiFordeling.class);
			//
			TableUtils.createTable(connectionSource, Underkategori.class);
			TableUtils.createTable(connectionSource, Kategori.class);
			TableUtils.createTable(connectionSource, KategoriAndUnderkategoriPair.class);
			TableUtils.createTable(connectionSource, KUKPairToOpskriftMap.class);
			//
			TableUtils.createTable(connectionSource, Billed.class);
			//
			TableUtils.createTable(connectionSource, Opskrift.class);
			//
			TableUtils.createTable(connectionSource, DelOpskriftToOpskriftMap.class);
			TableUtils.createTable(connectionSource, ShoppingListItem.class);
			TableUtils.createTable(connectionSource, ShoppingListIngredient.class);
		} catch (SQLException e) {
          Log.e(LOG_NAME, "Could not create new table for Irma database", e);
		}
	}

	/**
	 * Ignores oldVersion. Every table is dropped, with errors such as a missing table ignored
	 * through the true flag, and onCreate then recreates them empty, so any upgrade loses all
	 * stored rows, shopping lists included.
	 */
	@Override
	public void onUpgrade(final SQLiteDatabase sqLiteDatabase, final ConnectionSource connectionSource, final int oldVersion, final int newVersion) {
		LogWrapper.d(LOG_TAG, "onUpgrade from: " + oldVersion + " to: " + newVersion);
		try {
			TableUtils.dropTable(connectionSource, Opskrift.class, true);
			TableUtils.dropTable(connectionSource, EnergiFordeling.class, true);
			TableUtils.dropTable(connectionSource, DelOpskrift.class, true);
			TableUtils.dropTable(connectionSource, Ingrediens.class, true);
			TableUtils.dropTable(connectionSource, Maerke.class, true);
			TableUtils.dropTable(connectionSource, KUKPairToOpskriftMap.class, true);
			TableUtils.dropTable(connectionSource, KategoriAndUnderkategoriPair.class, true);
			TableUtils.dropTable(connectionSource, Kategori.class, true);
			TableUtils.dropTable(connectionSource, Underkategori.class, true);
			TableUtils.dropTable(connectionSource, Billed.class, true);
			TableUtils.dropTable(connectionSource, ShoppingListIngredient.class, true);
			TableUtils.dropTable(connectionSource, ShoppingListItem.class, true);
			TableUtils.dropTable(connectionSource, DelOpskriftToOpskriftMap.class, true);

			onCreate(sqLiteDatabase, connectionSource);
		} catch (SQLException e) {
          Log.e(LOG_NAME, "Could not upgrade the table for Opskrift", e);
		}
	}


	/**
	 * Returns true only when the throwable that Util.getProtoException derives from ex is an
	 * SQLiteConstraintException, and logs ex in that case; any other result, null included, gives
	 * false without logging.
	 */
	public static boolean isSQLiteConstraintException(Exception ex) {
		Throwable protoEx = Util.getProtoException(ex);
		boolean result = false;
		if (protoEx instanceof SQLiteConstraintException) {
			result = true;
			Log.e(LOG_TAG, "constraints violation: CHECK", ex);
        }

		return result;
	}



    /**
     * Does nothing when checkDataBase accepts the file on disk; by this point checkDataBase has
     * already deleted an older file. Otherwise, and only if the first asset part opens, it creates
     * the file through the helper and then overwrites it with the parts.
     */
    public void createDatabaseFromAssets() {
        boolean dbExist = checkDataBase();
        LogWrapper.d(LOG_TAG, "createDatabaseFromAssets: dbExist = " + dbExist);

        if (!dbExist) {
            InputStream assetsDB = null;
            try {
                AssetManager assets = mContext.getAssets();
                // Formats to ".001", the first part's suffix. A failure to open it is only printed
                // and leaves assetsDB null, so no copy happens.
                final String dbExtensionPattern = String.format(".%03d", 1);
                assetsDB = assets.open(DATABASE_SOURCE_NAME + dbExtensionPattern);
            }
            catch (IOException e1) {
                e1.printStackTrace();
            }
            if (assetsDB != null) {
                try {
                    assetsDB.close(); // dont need the stream at this moment
                    // Opening here makes SQLite create the databases directory and file, which the
                    // FileOutputStream in copyDataBase needs. The helper closes that file before the
                    // copy overwrites it, and opens the copy on its next use.
                    SQLiteDatabase db = getReadableDatabase();
                    db.close();
                    copyDataBase();

                } catch (IOException e) {
                    // A failed copy reaches the caller as an unchecked exception.
                    throw new RuntimeException("Error copying database", e);
                }

            }

        }
    }
    /**
     * Returns true only for a file at DATABASE_PATH that opens read-only with a version of at
     * least DATABASE_VERSION. A file that opens with a lower version is deleted before false is
     * returned. For example, stored version 43 is deleted and gives false, while 44 or 45 gives
     * true.
     */
    private boolean checkDataBase(){

        SQLiteDatabase checkDB = null;
        boolean dbExist = false;
        boolean dbIsRightVersion = false;

        try{
            String myPath = DATABASE_PATH + mContext.getString(DATABASE_NAME);
            checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
            LogWrapper.d(LOG_TAG, "checkDataBase: openDatabse [OK]");
        } catch(SQLiteException e){
            // A failure to open is taken to mean there is no file, and checkDB stays null.
            LogWrapper.d(LOG_TAG, "checkDataBase: openDatabse [FAIL]", e);
            //database does't exist yet.
        }
        if (checkDB != null) {
            dbExist = true;
            LogWrapper.d(LOG_TAG, "checkDataBase: checkDB  != null [OK]");
            final int dbVersion = checkDB.getVersion();
            if (dbVersion >= DATABASE_VERSION) {
                dbIsRightVersion = true;
                LogWrapper.d(LOG_TAG, "checkDataBase: version  == " + DATABASE_VERSION + " [OK]");
            }
            else {
                LogWrapper.d(LOG_TAG, "checkDataBase: version  == " + dbVersion + " [FAIL]");
            }
            checkDB.close();
        }
        if (dbExist && !dbIsRightVersion) {
            final boolean deleteDatabase = mContext.deleteDatabase(mContext.getString(DATABASE_NAME));
            LogWrapper.d(LOG_TAG, "checkDataBase: deleteDatabase: [" + deleteDatabase + "]");
        }
        LogWrapper.d(LOG_TAG, "checkDataBase: dbExist = " + dbExist + "; dbIsRightVersion = " + dbIsRightVersion);
        return dbExist && dbIsRightVersion ? true : false;
    }
    /**
     * Joins asset parts .001, .002 and onward, in order, into the database file, truncating any
     * earlier content first. The loop ends when opening the next part throws
     * FileNotFoundException, which is caught below. n is then the number of parts copied plus one,
     * for example 3 after .001 and .002.
     */
    private void copyDataBase() throws IOException{

        final String outFileName = DATABASE_PATH + mContext.getString(DATABASE_NAME);
        final FileOutputStream myOutput = new FileOutputStream(outFileName);
        int n = 1;
        try {
            AssetManager assets = mContext.getAssets();
            while (true) {
                final String dbExtensionPattern = String.format(".%03d", n);
                InputStream input = assets.open(DATABASE_SOURCE_NAME + dbExtensionPattern);
                if (input == null) {
                    break;
                }
                // Each part is streamed through an 8 KB buffer, so a part is never loaded whole.
                byte[] buffer = new byte[8192];
                int length;
                while ((length = input.read(buffer))>0){
                    myOutput.write(buffer, 0, length);
                }
                input.close();
                ++n;
            }
        }
        catch (FileNotFoundException e) {
        }

        //Close the streams
        myOutput.flush();
        myOutput.close();

        // When at least one part was opened, an output that ended up zero bytes long is deleted
        // rather than left as an empty database file.
        if(n > 1) {
            File out = new File(outFileName);
            if (out.exists() && out.length() == 0) {
                out.delete();
            }
        }
    }

    /**
     * Copies the database file to backupDBPath under external storage, replacing any existing file
     * there. Does nothing if storage is not writable or the database file is missing. Errors are
     * only logged; both files are closed either way.
     */
    public void doCopyDBToSDCard(final String backupDBPath) {
        LogWrapper.d(LOG_TAG, "doCopyDBToSDCard: " + backupDBPath);
        try {
            // backupDBPath is taken relative to this root, so "backup/app.db" becomes
            // <root>/backup/app.db; no parent directories are created here.
            final File sd = Environment.getExternalStorageDirectory();

            if (sd.canWrite()) {
                // getDatabasePath resolves the file from the context rather than from the
                // hand-built DATABASE_PATH.
                File currentDB = mContext.getDatabasePath(mContext.getString(DATABASE_NAME));
                File backupDB = new File(sd, backupDBPath);

                // The old backup is deleted even when the database file then turns out to be
                // missing, so that case leaves no backup at all.
                if (backupDB.exists()) {
                    backupDB.delete();
                }

                if (currentDB.exists()) {
                    FileChannel src = new FileInputStream(currentDB).getChannel();
                    FileChannel dst = null;
                    try {
                        dst = new FileOutputStream(backupDB).getChannel();

                        // Writes from position 0 of the new backup file and asks for the whole
                        // source size in one transfer.
                        dst.transferFrom(src, 0, src.size());
                    } finally {
                        src.close();
                        if (dst != null) {
                            dst.close();
                        }
                    }
                }
            }
        } catch (final Exception e) {
            Log.e(LOG_TAG, "doCopyDBToSDCard", e);
        }
    }
}
