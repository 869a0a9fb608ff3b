/*
 * Keeps a sliding window of rows from the calls table in memory, starting at table position
 * bufferStart, and reads, edits and appends calls through it. getCall either serves a row from
 * callList, grows the window at one edge through loadCalls, or reloads a window around the row
 * through loadCall; pending edits are written with flushChanges before the window moves. Edited
 * and appended items are recorded as buffer indexes in the sorted changedCall list until
 * flushChanges hands each to WriteCall, which inserts new rows or updates existing ones.
 * getBalance and getLastBalance combine raw-resource queries with unsaved in-memory values, and
 * static helpers build and read the XML kept in the Quantity column.
 */
package ru.SybeNia.calls;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

import ru.SybeNia.CallData;
import ru.SybeNia.CallParcelable;
import ru.SybeNia.ColumnIndexCache;
import ru.SybeNia.R;

public class CallCache
{
	/**
	 * Loaded rows in table order: element i holds the row at table position bufferStart+i, which
	 * is what every bufIndex = index - bufferStart conversion relies on.
	 */
	private ArrayList<CallData> callList;
	/**
	 * -1 means no window is loaded; otherwise the table position of callList's first element.
	 */
	private int bufferStart;
	/**
	 * Cached row count; -1 forces getCallsCount to query again. insertCall increments it for every
	 * added call, including calls still only buffered.
	 */
	private int callsCount;
    private final Context context;
    private SQLiteDatabase db;
    private CallDbHelper dbHelper;
    /**
     * Buffer indexes (not table positions) of edited or new items waiting to be written, kept
     * ascending and free of duplicates by markChanged; they become stale if callList shifts, so it
     * must be flushed first.
     */
    private ArrayList<Integer> changedCall;
	/**
	 * Column names read from the selectcalls result in loadCalls, shared by all instances.
	 */
	private final static ColumnIndexCache columns=new ColumnIndexCache(new String[]{"_id", "Type", "Date","Duration","Roam","Phone","Name","oldValue","newValue","Network","Quantity"});
    public final static String TAG=CallCache.class.getSimpleName();
    //количество вызовов, подгружаемых в буфер по каждую сторону от запрошенного
    private final static int CallsToBuf=15;

	/**
	 * Starts with no window, unknown count and no open database; the helper and the connection are
	 * created lazily on first use.
	 */
	public CallCache(Context ctx) {
		bufferStart=-1;
        callsCount =-1;
		callList=new ArrayList<CallData>();
        changedCall= new ArrayList<Integer>();
        db=null;
        dbHelper=null;
        context=ctx;
    }

	/**
	 * Creates the helper once and reopens the writable database whenever db is null or closed, for
	 * example after closeAndReset, so callers fetch it through here instead of keeping the
	 * reference.
	 */
	private synchronized SQLiteDatabase GetDatabase(){
		if (dbHelper==null)dbHelper=new CallDbHelper(context);
        if (db==null || !db.isOpen())
            if (dbHelper!=null) db= dbHelper.getWritableDatabase();
        return db;
    }

	public final synchronized int getCallsCount(){
        // Counts once, then returns the cached value until callsCount is reset or db is cleared.
        if (callsCount == -1||db==null){
            if (dbHelper==null)dbHelper=new CallDbHelper(context);
            // The callscount query is expected to return the count in column 0 of its first row;
            // with no row callsCount keeps its previous value, possibly -1.
            Cursor cur = dbHelper.QueryRaw(R.raw.callscount,GetDatabase());
            if (cur.moveToFirst()) {
                callsCount = cur.getInt(0);
            }
            cur.close();
        }
		return callsCount;
	}

	/**
	 * Takes an index into callList, not a table position; an out-of-range index logs and returns
	 * null instead of throwing.
	 */
	private synchronized CallParcelable getBufferedCall(int index){
		CallParcelable pRes;
		if (index>=0 && index<callList.size()){
			pRes= callList.get(index).toParcelable();
		}else {
			Log.e(TAG,"error in GetCallInBuffer callList index="+Integer.toString(index));
			pRes=null;
		}
		return pRes;
	}

	/**
	 * figure selects what is returned: 0 the change on the last call, 1 the last real balance change,
	 * 2 the expense4day sum plus unsaved changes in memory. Any other value gives -9999, which
	 * marks an unknown balance throughout this class.
	 */
	public final double getBalance(int figure){
        double dbBalance=0;
        Cursor cur;
        if (dbHelper==null)dbHelper=new CallDbHelper(context);
        if (figure==0){
            //из буфера
            if (changedCall.size()>0){
                // changedCall is ascending, so its last entry is the highest edited buffer index.
                int lastBufIndex= changedCall.get(changedCall.size()-1);
                // The unsaved edit is used only when that item is the table's last row, e.g.
                // callsCount 40, bufferStart 25 and lastBufIndex 14 give 25+14+1 = 40.
                if (callsCount==bufferStart+lastBufIndex+1)
                {
                    double balNew=callList.get(lastBufIndex).getBalanceNew();
                    double balOld=callList.get(lastBufIndex).getBalanceOld();
                    if (balNew!=-9999 && balOld!=-9999){
                        return balNew-balOld;
                    }
                }
            }
            //из базы
            cur=dbHelper.QueryRaw(R.raw.lastbalance,GetDatabase());
            // Otherwise the stored last row from lastbalance is used: column 0 is the new balance,
            // column 1 the old; an unknown value on either side falls through to -9999.
            if (cur != null){
                if (cur.moveToFirst()) {
                    double balNew=cur.getDouble(0);
                    double balOld=cur.getDouble(1);
                    cur.close();
                    if (balNew!=-9999 && balOld!=-9999){
                        return balNew-balOld;
                    }
                }
                cur.close();
            }
        }
        // Starts from the last stored row with a good balance and its index (column 2), then lets
        // a newer unsaved edit override it.
        if (figure==1){
            //из базы
            double balOld = 0;
            double balNew =0;
            int balIndex = -1;
            cur =dbHelper.QueryRaw(R.raw.lastgoodbalance,GetDatabase());
            if (cur != null){
                if (cur.moveToFirst()) {
                    balNew=cur.getDouble(0);
                    balOld= cur.getDouble(1);
                    balIndex= cur.getInt(2);
                }
                cur.close();
            }
            //если изменений в памяти нет
            if (changedCall.size()==0 & balIndex>0){
                return balNew-balOld;
            }
            //если был изменен, просмотр вдобавочке из памяти
            if (changedCall.size()>0){
                // Walks pending edits from the highest index down, so the newest edited call
                // placed after the stored row wins; only items whose new balance is known and
                // differs from the old one count.
                for (int i=changedCall.size()-1;i>=0;i--){
                    int curIndex = changedCall.get(i);
                    // bufferStart+curIndex turns the buffer index into a table position so it can
                    // be compared with balIndex.
                    if (bufferStart+curIndex>balIndex){
                        CallData pItem =callList.get(curIndex);
                        double itemNew=pItem.getBalanceNew();
                        double itemOld=pItem.getBalanceOld();
                        if (itemNew!=-9999 && itemNew!=itemOld){
                            return itemNew-itemOld;
                        }
                    }
                }
            }
            // balIndex stays -1 when lastgoodbalance gave no row, and with no usable edit the
            // method then returns -9999.
            if (balIndex>=0){
                return balNew-balOld;
            }
        }
        if (figure==2){
            //убыток за 4 дня
            cur =dbHelper.QueryRaw(R.raw.expense4day,GetDatabase());
            if (changedCall.size()>0 ){
                for (int i=changedCall.size()-1;i>=0;i--){
                    int curIndex = changedCall.get(i);
                    CallData pItem =callList.get(curIndex);
                    double balNew=pItem.getBalanceNew();
                    double balOld=pItem.getBalanceOld();
                    // Skips items whose new balance is unknown or unchanged; e.g. old 100 and new
                    // 92.5 add -7.5.
                    if (balNew!=-9999 && balNew!=balOld){
                        dbBalance+=balNew-balOld;
                    }
                }
            }
            if (cur != null && cur.moveToFirst()){
                dbBalance+=cur.getDouble(0);
            }
            if (cur != null) cur.close();
            return dbBalance;
        }
        // Reached for unknown figure values and when figure 0 or 1 finds no usable balance.
        return -9999;
	}

	/**
	 * Reads the Id column from lastconnection, uses it as a table position for getCall so the row
	 * enters the window, applies the change there and writes it at once; failures are logged, not
	 * thrown.
	 */
	public final synchronized void addToLastBalance(double diff, double balNew){
        if (dbHelper==null) dbHelper= new CallDbHelper(context);
        Cursor pQuery = dbHelper.QueryRaw(R.raw.lastconnection, GetDatabase());
        if (pQuery == null) return;
        int i = -1;
        if (pQuery.moveToFirst()) {
            try {
                i = pQuery.getInt(pQuery.getColumnIndex("Id"));
                if (i == -1) return;
                getCall(i);
                //из памяти
                int bufIndex = i - bufferStart;
                // Relies on getCall having brought position i into the window; otherwise
                // callList.get throws and the catch logs it.
                CallData pItem = callList.get(bufIndex);
                pItem.applyBalanceChange(diff, balNew);
                markChanged(bufIndex);
                flushChanges();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "error in addToLastBalance index=" + Integer.toString(i));
            }
        }
        pQuery.close();
	}

	/**
	 * Same load, edit, mark and write sequence as addToLastBalance, for a known table position.
	 */
	public final synchronized void setNewBalance(int index, double balNew){
		try {
            getCall(index);
            //из памяти
            int bufIndex = index - bufferStart;
            CallData pItem = callList.get(bufIndex);
            pItem.setBalanceNew(balNew);
            markChanged(bufIndex);
            flushChanges();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "error in setNewBalance index=" + Integer.toString(index));
        }
	}

	/**
	 * Writes pending items in ascending buffer order and drops each index even when its write
	 * fails, so the loop always ends but a failed edit remains only in callList.
	 */
	public final synchronized void flushChanges(){
        //проверка на изменения
        while (changedCall.size() > 0) {
            int index = changedCall.get(0);
            if (index >= 0 && index < callList.size()) {
                //запись в базу
                try {
                    WriteCall(callList.get(index), index);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "error in FlushData. index=" + Integer.toString(index));
                }
            } else {
                Log.e(TAG, "wrong index in FlushData. index==" + Integer.toString(index));
            }
            // Removed in every branch, including out-of-range indexes, so the list shrinks by one
            // per pass.
            changedCall.remove(0);
        }
	}

	/**
	 * Returns column 0 of lastbalance, or -9999 when there is no cursor, no row or the stored
	 * value is already the unknown marker.
	 */
	public final synchronized double getLastBalance(){
        double dbRes;
        Cursor cur;
        if (dbHelper==null) dbHelper= new CallDbHelper(context);
        cur =dbHelper.QueryRaw(R.raw.lastbalance, GetDatabase());
        if (cur != null){
            if (cur.moveToFirst()) {
                double dbBalance = cur.getDouble(0);
                if (dbBalance != -9999) {
                    dbRes = dbBalance;
                }else{
                    dbRes=-9999;
                }
            }else{
                dbRes=-9999;
            }
            cur.close();
        }else{
            dbRes=-9999;
        }
        return dbRes;
	}

	/**
	 * Flushes pending edits and closes the database before copying the file, then copies it to
	 * Android/data/<package>/databases on external storage; false is returned when storage is not
	 * mounted or the folder can't be made.
	 */
	public final boolean exportDatabase(Context ctx) throws IOException
	{
        closeAndReset();
        boolean pRes = false;
        // closeAndReset has just set db to null, so this check always passes.
        if (db==null) {
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                File exportPath = Environment.getExternalStorageDirectory();
                String databasePath = ctx.getDatabasePath(CallDbHelper.DATABASENAME).getPath();
                String exportDir = String.format("%s/Android/data/%s/databases/", exportPath.getPath(), ctx.getPackageName());
                File dir = new File(exportDir, CallDbHelper.DATABASENAME).getParentFile();
                pRes = dir.isDirectory() || dir.mkdirs();
                if (pRes) {
                    InputStream input = new FileInputStream(databasePath);
                    OutputStream output = new FileOutputStream(exportDir + CallDbHelper.DATABASENAME);
                    try {
                        byte[] buffer = new byte[1024];
                        int length;
                        // Copies in 1 KB chunks until read returns 0 or less at end of file.
                        while ((length = input.read(buffer)) > 0) {
                            output.write(buffer, 0, length);
                        }
                    } finally {
                        output.close();
                        input.close();
                    }
                }
            }
        }
		return pRes;
	}

	/**
	 * An id of -1 marks a call not yet in the table: it is inserted and, when index names a buffer
	 * item, the new rowid is read back onto that item so later flushes update instead of inserting
	 * again. Otherwise the row with the item's id is updated. Parameter order must match the
	 * placeholders of insertcalls and updatecalls.
	 */
	private void WriteCall(CallData pItem,int index)
    {
        try {
            String pCopyDate;
            String pDuration;
            boolean pRoam;
            // Date and Duration are both stored as yyyy-MM-dd HH:mm:ss text; parseDate reads them
            // back with the same pattern.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            pCopyDate = dateFormat.format(pItem.get("Date"));
            pDuration =dateFormat.format(pItem.get("Duration"));
            if (pItem.isRoaming()){
                pRoam= true;
            }else{
                pRoam= false;
            }
            String pPhone=(String)pItem.get("phone");
            String pName=(String)pItem.get("name");
            Double pBalOld= pItem.getBalanceOld();
            Double pBalNew= pItem.getBalanceNew();
            String pNet = (String)pItem.get("Network");
            String pQuantity = (String)pItem.get("Quantity");
            if (pItem.getId()==-1){
                //Добавляем вызов. Итем не менялся, надо получить ID
                Object  pParams[]= {pItem.getType(),pCopyDate,pDuration,(pRoam?1:0),pPhone,pName,pBalOld,pBalNew,pNet,pQuantity,null,null,null};
                dbHelper.ExecRaw(R.raw.insertcalls, GetDatabase(), pParams);
                // index -1: written straight to the table, no buffered item takes the id.
                if (index==-1) return;
                // last_insert_rowid is tracked per connection, so this query has to run on the
                // same database object that executed the insert.
                Cursor pQuery = GetDatabase().rawQuery("select last_insert_rowid()", new String[]{});
                if (pQuery != null) {
                    if (pQuery.moveToFirst()) {
                        //set id
                        long pId = pQuery.getLong(0);
                        pItem=callList.get(index);
                        pItem.setId(pId);
                        pQuery.close();
                    }
                }
            }else {
                Object  pParams[]= {pItem.getType(),pCopyDate,pDuration,(pRoam?1:0),pPhone,pName,pBalOld,pBalNew,pNet,pQuantity,null,null,null,pItem.getId()};
                dbHelper.ExecRaw(R.raw.updatecalls, GetDatabase(), pParams);
            }
        } catch (Throwable exception) {
            // Rethrows the original throwable unchanged, checked or not, without wrapping it.
            throw rethrowUnchecked(exception);
        }
    }

    /**
     * The cast to the type parameter lets a checked exception escape without a throws clause; the
     * RuntimeException return type only lets callers write throw so the compiler sees the path
     * end.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable exception) throws T {
        throw (T) exception;
    }

    @Override
    public void finalize() {
        flushChanges();
    }

    /**
     * Returns the table position from insertCall; with flush false a buffered call stays only in
     * memory until a later flush.
     */
    public final synchronized int addCall(CallData data,boolean flush){
        int id = insertCall(data);
        if (flush) flushChanges();
        return id;
    }

    /**
     * index is a row position in the table. A row inside the window is served from memory. A row
     * within CallsToBuf of either edge grows the window that way and trims the far end. Anything
     * else reloads a window around it.
     */
    public final synchronized CallParcelable getCall(int index){
        CallParcelable result;
        if (bufferStart!=-1){
     //если вызов лежит в пределах считанного в память
            int curCount = getCallsCount();
            int bufSize = callList.size();
            int bufIndex = index - bufferStart;
            if (bufIndex >= 0 && bufIndex < bufSize) {
                result = getBufferedCall(bufIndex);
            }else{
     //если вызов левее считанного в память
              if (bufSize > 0 && index < bufferStart && index +CallsToBuf> bufferStart) {
                  int leftIndex = Math.max(0, index - CallsToBuf); //слева должно отнимать потому что вызов должен попадать в кэш
                  int oldBufferStart = bufferStart;
                  //увеличиваем курсор
                  int qstart= bufferStart -1;
                  // Pending edits are written before items are removed, because changedCall holds
                  // buffer indexes that the removal would shift.
                  flushChanges();
                  // Keeps only the items that fit in a 2*CallsToBuf window from leftIndex: e.g.
                  // bufferStart 40 and index 30 give leftIndex 15, qstart 39 and shiftPos 15+30-39
                  // = 6, so the first 6 buffered items survive.
                  int shiftPos = Math.max(0, leftIndex + CallsToBuf*2 - qstart);
                  if (bufSize > shiftPos)
                      removeCalls(shiftPos, bufSize);
                  if (changedCall.size() > 0){
                      Log.e(TAG, "error in GetCall: changedCall is not empty");
                      changedCall.clear();}
                  bufferStart = leftIndex;
                  // Rows from leftIndex up to oldBufferStart-1 are inserted in order at the front
                  // of callList.
                  result = loadCalls(leftIndex, oldBufferStart-1,  index, AddMode.kaInsert);
              }else{
     //если вызов правее считанного в память
                  if (bufSize > 0 && index > bufferStart + bufSize && index - CallsToBuf < bufferStart + bufSize) {
                    int oldBufferStart = bufferStart;
                    int rightIndex=Math.min(index+CallsToBuf, curCount);
                    //уменьшаем курсор
                    int firstPos=oldBufferStart+bufSize;
                    flushChanges();
                    // Drops items from the front so the window ends at rightIndex: e.g.
                    // bufferStart 0, bufSize 30, index 35 and 100 rows give rightIndex 50,
                    // firstPos 30 and shiftPos 50-30-0 = 20.
                    int shiftPos = rightIndex - CallsToBuf*2-oldBufferStart;
                    if (shiftPos > bufSize)shiftPos = bufSize;
                    if (shiftPos > 0)removeCalls(0, shiftPos);
                    if (changedCall.size() > 0){
                        Log.e(TAG, "error in GetCall: changedCall is not empty");
                        changedCall.clear();}
                    // The new start is rightIndex minus 2*CallsToBuf, e.g. 20, matching the 20
                    // removed items; rows from firstPos onward are then appended.
                    bufferStart = rightIndex - CallsToBuf*2;
                    result = loadCalls(firstPos, rightIndex,  index, AddMode.kaAdd);
                  }else {
                    // Anything further away, including index equal to bufferStart+bufSize, reloads
                    // a fresh window.
                    result = loadCall(index);
                  }
              }
            }
        }else {
            result= loadCall(index);
        }
        return result;
    }

    /**
     * Flushes and discards any window, then loads up to 2*CallsToBuf rows around index; an index
     * outside 0..count-1 logs and returns null.
     */
    private CallParcelable loadCall(int index) {
        CallParcelable pItem;
        int curCount=getCallsCount();
        if (index>=0 && index<curCount){
            if (bufferStart!=-1){
                //сначала сбросить изменения
                flushChanges();
                //проверка на изменения, их быть не должно
                if (changedCall.size()>0)
                {
                    Log.e(TAG,"error in GetCall: changedCall is not empty");
                }
                callList.clear();
                changedCall.clear();
            }
            int left;
            // right is the number of rows from index to the table end.
            int right=curCount-index;
            // Near the end the window is pulled left so it doesn't run past the table: count 100
            // and index 90 give right 10, left 90+10-30 = 70 and iFinish 100; index 60 gives right
            // 40, capped to 15, left 45 and iFinish 75.
            if (index>right){
                //позитивный перекос
                if (right>CallsToBuf){
                    right-=CallsToBuf;
                    if (right>CallsToBuf) right=CallsToBuf;
                }
                left=Math.max(0, index+right-CallsToBuf*2);
            }else{
                //негативный перекос
                left=Math.max(0, index-CallsToBuf);
            }
            bufferStart=left;
            int iFinish =Math.min(bufferStart+CallsToBuf*2, getCallsCount());
            if (bufferStart > index || index > iFinish) {
                Log.e(TAG,"left="+left+" right="+right+" iFinish="+iFinish+" BaseSize="+ curCount);
            }
            // Rows are appended to the just-cleared list, so callList element 0 is at table
            // position bufferStart.
            pItem =loadCalls(bufferStart, iFinish,  index, AddMode.kaAdd);
        }else{
            Log.e(TAG,"error in GetCall callList index="+Integer.toString(index));
            pItem =null;
        }
        return pItem;
    }

    /**
     * Ignores an index already listed. Otherwise scans from the end and inserts it after the first
     * entry smaller than it. Finishing the scan, including on an empty list, puts it first.
     */
    private void markChanged(int index) {
        //уникальность + сортировка
        for (int i=changedCall.size()-1;i>=0;i--) {
            if (changedCall.get(i)==index) {
                return;//вызов уже есть в списке
            }
            if (changedCall.get(i)<index){
                // E.g. list [2,5,9] and index 6: the scan passes 9, stops at 5 and inserts at
                // position 2, giving [2,5,6,9].
                changedCall.add(i+1,index);
                return;
            }
        }
        //сюда должно дойти только при самом левом вызове
        changedCall.add(0,index);
    }

    /**
     * Removes to-from items starting at from; each removal shifts the rest left, so position from
     * is removed on every pass rather than i.
     */
    private  void removeCalls(int from, int to) {
        for (int i=from;i<to;i++) {
            if (from >= 0 && from < callList.size()) {
                callList.remove(from);
            } else {
                Log.e(TAG,"error in callListRemove from="+from+" to="+to+ " size="+callList.size());
            }
        }
    }

    /**
     * Flushes, empties the window and closes the database; callsCount -1 forces a recount on next use.
     */
    private synchronized void closeAndReset(){
        flushAndClear();
        if( db != null && db.isOpen())db.close();
        db =null;
        callsCount=-1;
    }

    /**
     * Leaves no window, so getCall reloads and insertCall restarts the window at the table end.
     */
    private synchronized void flushAndClear(){
        flushChanges();
        if (changedCall.size()>0){
            Log.e(TAG,"error in FlushAndClear: changedCall is not empty");}
        changedCall.clear();
        callList.clear();
        bufferStart=-1;
    }

    /**
     * Returns the new call's table position. With no window, the window is started at the table
     * end so new calls are buffered there; a window ending before the table end can't take the
     * call, so it is written to the table directly.
     */
    private synchronized int insertCall(CallData pItem){
        int iRes=-1;
        try {
            int bufSize = callList.size();
            int BaseSize = getCallsCount();
            //если буфер не заполнен, курсор списка на конец таблицы
            if (bufferStart == -1) {
                bufferStart = BaseSize;
            }
            //если буфер_уже_отстал
            if (bufferStart + bufSize > BaseSize) {
                Log.e(TAG, "error in AddCall startBuffer+BuffSize=" + Integer.toString(bufferStart + bufSize) + " BaseSize=" + Integer.toString(BaseSize));
                throw new Exception();
            }
            if (bufferStart + bufSize < BaseSize) {
                //буфер не на конце таблицы - сразу запись в базу
                WriteCall(pItem, -1);
                // callsCount still holds the old count here, which is the new row's position, e.g.
                // 40 rows give position 40.
                iRes = callsCount;
            } else {
                callList.add(pItem);
                // bufSize becomes the new item's buffer index: e.g. bufferStart 40 with 2 items
                // and 42 rows leaves 3 items, index 2 and position 42.
                bufSize = callList.size() - 1;
                markChanged(bufSize);
                iRes = bufSize + bufferStart;
            }
            // Counted at once even when only buffered, so window arithmetic treats the new call as
            // a table row.
            callsCount++;
            return iRes;
        } catch (Throwable exception) {
            throw rethrowUnchecked(exception);
        }
    }

    /**
     * Reads the rows selectcalls returns for start and finish into callList, appending them
     * (kaAdd) or inserting them in order at the front (kaInsert), and returns the parcelable for
     * position index. Throws when index lies outside start..finish or no returned row maps to it.
     */
    private CallParcelable loadCalls(int start, int finish, int index, AddMode pAdd){
        CallParcelable pItem = null;
        try {
            //проверка не вставляем ли мы лишнее
            if (start > index || index > finish) {
                Log.e(TAG, "error GetCallFromDb index=" + Integer.toString(index) + " start=" + Integer.toString(start) + " finish=" + Integer.toString(finish));
                throw new Exception();
            }
            Object[] pParams={start,finish};
            if (dbHelper==null)dbHelper=new CallDbHelper(context);
            Cursor recordSet= dbHelper.QueryCalls(GetDatabase(),pParams);
            if (recordSet!=null && recordSet.moveToFirst()) {
                int curIndex=0;
                do{
                    CallData item = new CallData();
                    columns.resolveColumns(recordSet);
                    // WriteCall reads phone and name back under these lower-case keys.
                    item.put("_id", (long) recordSet.getInt(columns.getColumnIndex("_id")));
                    item.put("type", recordSet.getInt(columns.getColumnIndex("Type")));
                    item.put("name", recordSet.getString(columns.getColumnIndex("Name")));
                    item.put("phone", recordSet.getString(columns.getColumnIndex("Phone")));
                    item.put("Date", parseDate(recordSet.getString(columns.getColumnIndex("Date"))));
                    item.put("Duration", parseDate(recordSet.getString(columns.getColumnIndex("Duration"))));
                    item.put("Balance_old",recordSet.getDouble(columns.getColumnIndex("oldValue")));
                    item.put("Balance_new",recordSet.getDouble(columns.getColumnIndex("newValue")));
                    item.put("Roaming", recordSet.getInt(columns.getColumnIndex("Roam"))==1);
                    item.put("Network", recordSet.getString(columns.getColumnIndex("Network")));
                    item.put("Quantity", recordSet.getString(columns.getColumnIndex("Quantity")));
                    if (pAdd == AddMode.kaAdd)
                        callList.add(item);
                    else if (pAdd==AddMode.kaInsert){
                        callList.add(curIndex, item);
                    }else {
                        Log.e(TAG,"wrong identifer pAdd="+pAdd.toString());
                        throw new Exception();
                    }
                    // curIndex counts rows from start, so row curIndex is taken as table position
                    // start+curIndex.
                    if (curIndex+start==index){
                        pItem = item.toParcelable();
                    }
                    curIndex++;
                }
                while (recordSet.moveToNext());
            }
            if (recordSet !=null) {
                recordSet.close();
            }
            if (pItem == null) {
                Log.e(TAG, "pItem==null index=" + Integer.toString(index) + " start=" + Integer.toString(start) + " finish=" + Integer.toString(finish));
                throw new Exception();
            }
        } catch (Throwable exception) {
            throw rethrowUnchecked(exception);
        }
		return  pItem ;
	}

    /**
     * Returns the value of attribute pAttr on the first pTeg element that carries it in the XML
     * text pQuantity; null or empty input, no match and parse errors all give an empty string.
     */
    public static String getXmlAttribute (String pQuantity,String pTeg,String pAttr){
        try
		{
            if (pQuantity==null)
            {
                return "";
            }
            if (pQuantity.length()==0)
            {
                return "";
            }
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
	        XmlPullParser pParser = factory.newPullParser();
	        pParser.setInput(new StringReader(pQuantity));
	        while (pParser.getEventType()!= XmlPullParser.END_DOCUMENT)
			{
				if(pParser.getEventType()==XmlPullParser.START_TAG && pParser.getName().equals(pTeg))
				{
                    for (int i=0;i<pParser.getAttributeCount();i++){
                        if (pParser.getAttributeName(i).equals(pAttr)){
                            return pParser.getAttributeValue(i);
                        }
                    }
				}
				pParser.next();
			}
        }
		catch (Exception e)
		{
			e.printStackTrace();
			Log.e(TAG,"error in getQuantity",e);
		}
        return "";
	}

    /**
     * Builds a document with root Quantity holding one pTeg element with one attribute, which
     * getXmlAttribute(result, pTeg, pAttr) reads back as pValue; a serializer error gives an empty
     * string.
     */
    public final static String buildXmlAttribute(String pTeg,String pAttr,String pValue){
        String pRes="";
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
		try
		{
	        serializer.setOutput(writer);
	        serializer.startDocument("UTF-8", true);
	        serializer.startTag(null, "Quantity");
	        serializer.startTag(null, pTeg);
            serializer.attribute(null, pAttr, pValue);
	        serializer.endTag(null, pTeg);
            serializer.endTag(null, "Quantity");
            serializer.endDocument();
	        pRes= writer.toString();
		}
		catch (Exception e)
		{
			e.printStackTrace();
	        Log.e(TAG,"error in setQuantity",e);
		}
        return pRes;
	}

    /**
     * Same layout with several attributes paired by position; pValue needs at least as many
     * entries as pAtr.
     */
    public static String buildXmlElement (String pTeg,String pAtr[],String pValue[]){
        String pRes="";
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
		try
		{
	        serializer.setOutput(writer);
	        serializer.startDocument("UTF-8", true);
	        serializer.startTag(null, "Quantity");
	        serializer.startTag(null, pTeg);
            for (int i=0;i<pAtr.length;i++){
                serializer.attribute(null, pAtr[i], pValue[i]);
            }
	        serializer.endTag(null, pTeg);
            serializer.endTag(null, "Quantity");
            serializer.endDocument();
	        pRes= writer.toString();
		}
		catch (Exception e)
		{
			e.printStackTrace();
	        Log.e(TAG,"error in setQuantity",e);
		}
        return pRes;
	}

	/**
	 * Returns null for null, empty or the text "null", and for text not matching yyyy-MM-dd
	 * HH:mm:ss, logging that last case.
	 */
	private static Date parseDate(String s){
	    Date pRes;
	    if (s==null || s.equalsIgnoreCase("null") || s.length()==0) {
	        pRes=null;
	    }else{
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                pRes = dateFormat.parse(s);
            } catch (ParseException e) {
                pRes=null;
                e.printStackTrace();
                Log.e(TAG,"error convert string to datetime s="+ s);
            }
	    }
	    return pRes;
	}

}
