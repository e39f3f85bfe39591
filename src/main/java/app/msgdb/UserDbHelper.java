/*
 * Opens a per-phone SQLite file with the tables phrase, MsgInfo, DailyCount, PhoneGroup1 and
 * PhoneUser1, and keeps a list of open handles so closeAll can close them together. The
 * constructor opens the writable handle at once, which makes SQLiteOpenHelper run onCreate or
 * onUpgrade before any caller uses it. onUpgrade reuses onCreate and then adds columns, so both
 * tolerate tables, indexes and columns that already exist.
 */
package app.msgdb;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import app.media.SmsState;

import java.util.Vector;

public class UserDbHelper extends SQLiteOpenHelper {

    /**
     * Set once in the static block, so every helper in the process uses the same file name.
     */
    public static final String DB_NAME;
    private final SQLiteDatabase writableDb;
    /**
     * Holds the handles closeAll will close; it starts with the writable handle and grows through
     * addDatabase.
     */
    private Vector<SQLiteDatabase> openDatabases = new Vector<SQLiteDatabase>();
    private final static String TAG = "g";

    /**
     * UserDBHelper 생성자
     * @param context 액티비티
     */
    public UserDbHelper(Context context)
    {
        // The schema version is 3; a stored file at a lower version triggers onUpgrade.
        super( context , DB_NAME , null, 3 );
        writableDb = getWritableDatabase();
        openDatabases.add( writableDb );
    }

    /**
     * SQLite DB 닫기
     */
    public void closeAll()
    {
        // Drains the list from the front until it is empty, closing each open handle. Null or
        // already-closed entries are simply dropped, so a second call does nothing.
        for ( ; ; )
        {
            if ( openDatabases.size() <= 0 )
                break ;
            SQLiteDatabase db = openDatabases.remove( 0 ) ;
            if ( db != null && db.isOpen() )
            {
                db.close() ;
                SmsState.logDebug( "UserDBHelper" , "SQLiteDatabaseClose" ) ;
            }
        }
    }

    /**
     * Open DB 목록에 추가하기
     * @param db SQLiteDatabase
     */
    public void addDatabase( SQLiteDatabase db )
    {
        openDatabases.add( db ) ;
    }

    /**
     * Every CREATE TABLE uses IF NOT EXISTS so this can run again from onUpgrade. Each index
     * statement is wrapped on its own, so a failure is swallowed and the remaining tables still
     * get created.
     */
    @Override
    /**
     * SQLiteHelperClass의 onCreate함수 재정의
     */
    public void onCreate(SQLiteDatabase db) {
        SmsState.logDebug( TAG , "onCreate( SQLiteDatabase db )" ) ;
        db.execSQL( "CREATE TABLE IF NOT EXISTS phrase (_id integer primary key autoincrement, " +
                "created_date date default CURRENT_DATE, " +
                "kind INTEGER, title TEXT, content TEXT, imagePath TEXT)" ) ;
        db.execSQL( "CREATE TABLE IF NOT EXISTS MsgInfo (_id integer primary key autoincrement, " +
                "reserveTime INTEGER, title TEXT,  message TEXT, imagePath TEXT,"+
                "UserName TEXT"+
                ",  UserPhone TEXT"+
                ",sentTime INTEGER"+
                ",sentDay TEXT default ''"+
                ",UserCnt INTEGER default 0"+
                ",sendWebFlag INTEGER default 0"+
                ")" ) ;
        try
        {
            db.execSQL( "CREATE INDEX IF NOT EXISTS MI_reserveTime ON MsgInfo(reserveTime)" ) ;
        }
        catch ( SQLException e )
        {
        }
        try
        {
            db.execSQL( "CREATE INDEX IF NOT EXISTS MI_sentTime ON MsgInfo(sentTime)" ) ;
        }
        catch ( SQLException e )
        {
        }
        try
        {
            db.execSQL( "CREATE INDEX IF NOT EXISTS MI_sentDay ON MsgInfo(sentDay)" ) ;
        }
        catch ( SQLException e )
        {
        }

        db.execSQL("CREATE TABLE IF NOT EXISTS DailyCount (_id integer primary key autoincrement, sentDay TEXT, count INTEGER)");
        try
        {
            db.execSQL( "CREATE INDEX IF NOT EXISTS DC_sentDay ON DailyCount(sentDay)" ) ;
        }
        catch ( SQLException e )
        {
        }

        db.execSQL( "CREATE TABLE IF NOT EXISTS PhoneGroup1 (_id integer primary key autoincrement, " +
                "GroupId INTEGER, GroupOrg INTEGER, GroupName TEXT)" ) ;

        // These index statements, and the one on PhoneUser1, lack IF NOT EXISTS. On a rerun they
        // throw and the catch ignores the error.
        try
        {
            db.execSQL( "CREATE INDEX PG_GroupOrg ON PhoneGroup1(GroupOrg)" ) ;
        }
        catch ( SQLException e )
        {
        }
        try
        {
            db.execSQL( "CREATE INDEX PG_GroupId ON PhoneGroup1(GroupId)" ) ;
        }
        catch ( SQLException e )
        {
        }

        db.execSQL( "CREATE TABLE IF NOT EXISTS PhoneUser1 (_id integer primary key autoincrement, " +
                "GroupOrg INTEGER, GroupId INTEGER, UserName TEXT, UserPhone TEXT" +
                " )" ) ;

        try
        {
            db.execSQL( "CREATE INDEX PU_GroupId ON PhoneUser1(GroupId)" ) ;
        }
        catch ( SQLException e )
        {
        }
    }

    /**
     * Ignores both version numbers: it reruns onCreate to add any missing tables, then tries to
     * add each new MsgInfo column. ALTER fails when the column already exists, and that error is
     * dropped.
     */
    @Override
    /**
     * SQLiteHelperClass의 onUpgrade함수 재정의<br/>
     * 누락된 테이블을 생성하고 MsgInfo 에 새로운 컬럼을 추가한다.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d( TAG , "onUpgrade( SQLiteDatabase db , int oldVersion , int newVersion )" ) ;
        onCreate( db ) ;

        try
        {
            db.execSQL( "ALTER TABLE MsgInfo ADD COLUMN UserCnt INTEGER default 0" ) ;
        }
        catch ( SQLException e )
        {
        }
        try
        {
            db.execSQL( "ALTER TABLE MsgInfo ADD COLUMN sendWebFlag INTEGER default 0" ) ;
        }
        catch ( SQLException e )
        {
        }
    }

    /**
     * Runs before DB_NAME is read, appending SmsState's phone suffix to the name so each suffix
     * gets its own database file.
     */
    static
    {
        String phoneSuffix = SmsState.getPhoneSuffix();
        DB_NAME = "usersms" + phoneSuffix + ".db";
    }
}
