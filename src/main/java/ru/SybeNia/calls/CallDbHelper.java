package ru.SybeNia.calls;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

import java.io.DataInputStream;
import java.io.InputStream;

import ru.SybeNia.R;

/**
 * Opens GSM.db and runs SQL kept in raw resources.
 */
public final class CallDbHelper extends SQLiteOpenHelper implements BaseColumns {
    public static final String DATABASENAME = "GSM.db";
    private final static String TAG = CallCache.TAG;
    private final static int DATABASEVERSION = 1;
    private final Context context;

    public CallDbHelper(Context context) {
        super(context, DATABASENAME, null, DATABASEVERSION);
        this.context = context;
    }

    /**
     * Reads line by line with '\n' appended to each; a read error is logged and the text read so
     * far is returned.
     */
    private String ReadRawResource(int resID) {
        StringBuffer pRes = new StringBuffer();
        InputStream resource = context.getResources().openRawResource(resID);
        try {
            DataInputStream in = new DataInputStream(resource);
            while (true) {
                String line = in.readLine();
                if (line == null)
                    break;
                pRes.append(line + "\n");
            }
            in.close();
            resource.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "error in ReadResources", e);
        }
        return pRes.toString();
    }

    /**
     * Метод выполняет запрос из ресурса
     * @param resID идентификатор ресурса.
     * @param db база данных.
     * @param pParams параметры для вставки в запрос в виде массива{ val1, val2, ...}
     *                подставляется по знаку '?' последовательно
     */
    public final void ExecRaw(int resID,SQLiteDatabase db,Object[] pParams)  {
        // Errors are logged and rethrown, so callers such as WriteCall can tell a failed statement
        // from a successful one.
        String pSQL=ReadRawResource(resID);
        try
        {
            db.execSQL(pSQL,pParams);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.e(CallCache.TAG,"error in ExecSQL sql=" + pSQL,e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Метод считывает данные из ресурса
     * @param resID идентификатор ресурса.
     * @param db база данных, из которой необходимо получить данные
     * @return результирующий набор (за никогда не изменяемые данные)
     */
    public final Cursor QueryRaw(int resID,SQLiteDatabase db){
        String pSQL=ReadRawResource(resID);
        Cursor pRes;
        // Like ExecRaw, a failing query is rethrown as RuntimeException.
        try
        {
            pRes=db.rawQuery(pSQL, new String[]{});
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.e(TAG,"error in ExecQuery sql=" + pSQL,e);
            throw new RuntimeException(e);
        }
        return pRes;
    }

    /**
     * Метод считывает вызовы из базы
     * @param db база данных, из которой необходимо получить данные
     * @param pParams параметры, подставляемые в запрос по знаку '?' последовательно
     * @return результирующий набор (изменяемые данные)
     */
    public final Cursor QueryCalls(SQLiteDatabase db,Object[] pParams) {
        String pSQL=ReadRawResource(R.raw.selectcalls);
        //замена аргументов по ?
        for (int i=0;i<pParams.length;i++){
            // Each parameter replaces the first remaining '?' as plain, unquoted text, so it fits
            // values like the numbers loadCalls passes. Parameters left over with no '?' are
            // ignored.
            String sParam=pParams[i].toString();
            int left=pSQL.indexOf("?");
            if (left>=0){
                pSQL=pSQL.substring(0,left)+sParam+pSQL.substring(left+"?".length(),pSQL.length());
            }
        }
        Cursor pRes;
        try
        {
            pRes=db.rawQuery(pSQL, new String[]{});
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.e(TAG,"error in ExecQuery sql=" + pSQL,e);
            throw new RuntimeException(e);
        }
        return pRes;
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        boolean CallExisted=false;
        try {
            // The table may already exist in the file, so it is created only when sqlite_master
            // has no Calls entry.
            Cursor c = db.rawQuery("select * from sqlite_master where name='Calls'",new String[]{});
            if (c != null) {
                if (c.moveToFirst()){
                    if (c.getCount()==1){
                        CallExisted=true;
                    }
                }
                c.close();
            }
        }catch (Exception e)
        {
            e.printStackTrace();
            Log.e(TAG,"error on onCreate",e);
        }
        if (!CallExisted){
            String pSQL=ReadRawResource(R.raw.createcalls);
            try
            {
                db.execSQL(pSQL);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Log.e(TAG,"error in ExecSQL sql=" + pSQL,e);
            }
        }
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
