/*
 * Keeps a user's saved stops in one SQLite table, where each row pairs a stop (a bus stop or a
 * live-times stop) with one event name and place. Public methods get the database from
 * DatabaseManager, then insert, update, delete or read rows, turning each cursor row into a
 * MyRoutes. Bus-stop rows are matched on locationId plus event name, and live-times rows on
 * nap_tan_id, event name, event place and destination name; updates, existence checks and
 * migration de-duplication all use these keys. upgradeTable rebuilds the table through a temp_
 * copy and keeps only the columns that the old and new schemas share. Most failures are caught and
 * printed, so callers get -1, an empty list or an unchanged table rather than an exception.
 */
package app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import app.dortenex.Logger;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.pelrera.dortenex.models.CombinedEventInfo;
import com.pelrera.dortenex.models.CombinedStops.CombineStopType;
import com.pelrera.dortenex.models.LocationInfo;
import com.pelrera.dortenex.models.MyRoutes;
import com.pelrera.dortenex.models.Route;
import com.pelrera.dortenex.models.TubeLine;

import java.util.ArrayList;
import java.util.HashMap;

public class LocationTable {

	/**
	 * Column names used in ContentValues, where clauses and cursor lookups; each must match a name
	 * in createTableSql, because the readers find columns by name through getColumnIndex.
	 */
	private final String ID = "_id";
	private final String stopTypeColumn = "stop_type";
	private final String locationIdColumn = "locationId";
	private final String locationNameColumn = "locationName";
	private final String locationSubtitleColumn = "locationSubtitle";
	private final String locationTextColumn = "locationText";
	private final String locationLatColumn = "locationLat";
	private final String locationLongColumn = "locationLong";
	private final String locationSpiColumn = "locationSPI";
	private final String locationHeadingColumn = "locationHeading";
	private final String eventNameColumn = "event_name";
	private final String eventPlaceColumn = "event_place";
	private final String napTanIdColumn = "nap_tan_id";
	private final String srcColumn = "src";
	private final String tidColumn = "tid";
	private final String isExpandedColumn = "is_expanded";
	private final String modesColumn = "t_modes";
	private final String routesColumn = "t_routes";
	private final String destinationNameColumn = "d_name";
	
	/**
	 * upgradeTable and readTempRoutes build the migration table name by prefixing this with
	 * "temp_".
	 */
	public  final String tableName = "Mybuseslocationtable";
    /**
     * IF NOT EXISTS means a repeat call leaves an existing table and its rows alone, which
     * upgradeTable relies on when it calls createTable before migrating. Inserting null into
     * locationId, locationName, locationLat or locationLong violates NOT NULL, so that insert
     * fails. The _a column has no name constant and is written as a literal everywhere.
     */
    public final String createTableSql = "CREATE TABLE IF NOT EXISTS " + tableName + " (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
    		"stop_type INTEGER,"+
    		"locationId TEXT NOT NULL," +
    		"locationName TEXT NOT NULL," +
    		"locationSubtitle TEXT," +
    		"locationText TEXT," +
    		"locationLat TEXT NOT NULL," +
    		"locationLong TEXT NOT NULL," +
    		"locationSPI TEXT," +
    		"locationHeading TEXT," +
    		"event_name TEXT," +
    		"event_place TEXT," +
    		"nap_tan_id TEXT," +
    		"tid TEXT," +
    		"t_modes TEXT," +
    		"t_routes TEXT," +
    		"d_name TEXT,"+
    		"is_expanded INTEGER," +
    		"_a TEXT,"+
    		"src TEXT" +
    		");";


    /**
     * Projection for getAllRoutes, getRoutesByLocation and getRoutesByNapTanId; their order
     * differs from the CREATE statement, which is harmless because every reader looks columns up
     * by name, not by position.
     */
    private String[] allColumns = {
    		ID,
    		locationIdColumn,
    		stopTypeColumn,
    		locationNameColumn,
    		locationSubtitleColumn,
    		locationTextColumn,
    		locationLatColumn,
    		locationLongColumn,
    		locationSpiColumn,
    		locationHeadingColumn,
    		eventNameColumn,
    		eventPlaceColumn,
    		napTanIdColumn,
    		modesColumn,
            routesColumn,
            destinationNameColumn,
    		tidColumn,
    		srcColumn,
    		isExpandedColumn,
    		"_a"

    };

	/**
	 * Runs on the database handle passed in rather than one from DatabaseManager, so upgradeTable
	 * can use it on the handle it is migrating.
	 */
	public void createTable(SQLiteDatabase db) {
		Logger.debug("createTable", "createTable : " + createTableSql);
		db.execSQL(createTableSql);
	}
	

	/**
	 * Writes one row from loose values, with each argument going to its column. The return value
	 * is the new row id, or -1 when the insert fails or any exception is caught; for example, a
	 * null stopType throws inside the try and yields -1.
	 */
	public long insertRow(String locationId, String location_name,String subTitle, String text, String latitude, String longitude, String SPI, String heading, String event_name, String eventPlace, String nap_tan_id,
						  String routes, String modes, String destinationName, String tid, String src, String a, CombineStopType stopType) {
		try {
			SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
			// An empty or null SPI is stored as "-", so stored SPI values are never empty;
			// insertRoute and updateRoute apply the same rule.
			SPI = TextUtils.isEmpty(SPI) ? "-" : SPI;
			ContentValues values = new ContentValues();		
			values.put(locationIdColumn, locationId);
			values.put(stopTypeColumn, stopType.getType());
			values.put(locationNameColumn, location_name);		
			values.put(locationSubtitleColumn, subTitle);		
			values.put(locationTextColumn, text);
			values.put(locationLatColumn, latitude);
			values.put(locationLongColumn, longitude);
			values.put(locationSpiColumn, SPI);
			values.put(locationHeadingColumn, heading);
			values.put(eventNameColumn, event_name);
			values.put(eventPlaceColumn, eventPlace);
			values.put(napTanIdColumn, nap_tan_id);
			values.put(routesColumn, routes);
			values.put(tidColumn, tid);
			values.put(modesColumn, modes);
			values.put(destinationNameColumn, destinationName);
			values.put(srcColumn, src);
			values.put("_a", a);
			// Every row inserted here starts expanded; the readers treat any stored value other
			// than "0" as expanded.
			values.put(isExpandedColumn, true);
			// SQLiteDatabase.insert returns -1 instead of throwing on a constraint failure, such
			// as a null latitude.
			return db.insert(tableName, null, values);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Overwrites every column of the matching rows with the values in myRoutes; no row is added
	 * when nothing matches, and the caller gets no count back.
	 */
	public void updateRoute(MyRoutes myRoutes){

   try {
	   SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
	   // Writes "-" back into the caller's object, so mSPI stays changed even if the update later
	   // fails.
	   myRoutes.mSPI = TextUtils.isEmpty(myRoutes.mSPI) ? "-" : myRoutes.mSPI;
	   ContentValues values = new ContentValues();
	   values.put(locationIdColumn, myRoutes.mLocation_id);
	   values.put(stopTypeColumn, myRoutes.stopType.getType());
	   values.put(locationNameColumn, myRoutes.mLocation_name);
	   values.put(locationSubtitleColumn, myRoutes.mSubtitle);
	   values.put(locationTextColumn, LocationInfo.mTextToString(myRoutes.mText));
	   values.put(locationLatColumn, myRoutes.mLatitude);
	   values.put(locationLongColumn, myRoutes.mLongitude);
	   values.put(locationSpiColumn, myRoutes.mSPI);
	   values.put(locationHeadingColumn, myRoutes.mHeading);
	   values.put(eventNameColumn, myRoutes.mEventName);
	   values.put(eventPlaceColumn, myRoutes.mEventPlace);
	   values.put(napTanIdColumn, myRoutes.mNapTanId);
	   // t_routes gets the same serialised mText as locationText, so both columns stay in step.
	   values.put(routesColumn, LocationInfo.mTextToString(myRoutes.mText));
	   values.put(tidColumn, myRoutes.tid);
	   values.put(modesColumn, myRoutes.modes);
	   values.put(destinationNameColumn, myRoutes.destinationName);
	   values.put(srcColumn, myRoutes.src);
	   values.put("_a", myRoutes.a);
	   values.put(isExpandedColumn, myRoutes.isExpanded);
	   // Bus-stop rows are matched on location id plus event name; every other kind is matched on
	   // the four-column live-times key below.
	   if(myRoutes.isMyBus()){
		   db.update(tableName, values,  locationIdColumn + " = ? AND " +  eventNameColumn + " = ?", new String[]{
				   myRoutes.mLocation_id,  myRoutes.mEventName}) ;

	   }else {
		   // Android rejects a null bind argument, so a null in any of these four fields throws,
		   // and the catch below leaves the table unchanged.
		   db.update(tableName, values,  napTanIdColumn + " = ? AND " +  eventNameColumn + " = ? AND " +
				   destinationNameColumn + " = ? AND " +
				   eventPlaceColumn + " = ?", new String[]{
				   myRoutes.mNapTanId,  myRoutes.mEventName , myRoutes.destinationName, myRoutes.mEventPlace}) ;
	   }

   }catch (Exception e){
     e.printStackTrace();
   }

	}

	/**
	 * Deletes the live-times rows matching all four values. The parameter order differs from the
	 * where clause, so the bind array reorders them as nap_tan_id, place, destination, event.
	 */
	public void deleteRoute(String event_name, String eventPlace, String d_name,String nap_tan_id){
		int affectedRows = 0;
		try {	
			// affectedRows stays 0 when the delete throws, so the log line cannot tell "no match"
			// apart from "failed".
			affectedRows = DatabaseManager.getInstance().openDatabase().delete(tableName,
					napTanIdColumn+" = ? AND "+eventPlaceColumn+" = ? AND "+destinationNameColumn+" = ? AND " +eventNameColumn+" = ?",
					new String[] { nap_tan_id,eventPlace,d_name, event_name });
		} catch (Exception e) {
			e.printStackTrace();
		}
		Logger.debug("deleted", "Live times row deleted : " + affectedRows);
	}

	
	/**
	 * Deletes one stop's rows for an event. A non-empty locationId selects by location id;
	 * otherwise nap_tan_id is used. For example, ("E1", "", "940G") deletes the rows whose
	 * nap_tan_id is "940G" and whose event is "E1".
	 */
	public void deleteByLocation(String event_name, String locationId,String nap_tan_id){
		try {
			SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
			if(!TextUtils.isEmpty(locationId)) {
				db.delete(tableName, locationIdColumn + "= ? AND " + eventNameColumn + "= ?", new String[]{locationId, event_name});
			}else {
				db.delete(tableName, napTanIdColumn + "= ? AND " + eventNameColumn + "= ?", new String[]{nap_tan_id, event_name});
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns every row in _id order, which with AUTOINCREMENT is insertion order. Only
	 * SQLException is caught; any other exception propagates after the finally block closes the
	 * cursor.
	 */
	public ArrayList<MyRoutes> getAllRoutes(){
		 SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		 Cursor cursor = null;
		 ArrayList<MyRoutes> values = new ArrayList<MyRoutes>();
		 
		 try{

			 cursor = db.query(tableName,
					 allColumns, null, null, null, null, ID);
	    	 // Iterating by count after moveToFirst means an empty table gives count 0 and the
	    	 // loop never runs, so the empty list is returned.
	    	 int count = cursor.getCount();
	    	 cursor.moveToFirst();
	    	 for(int i=0;i<count;i++){
				 MyRoutes locationInfo = new MyRoutes();
				 locationInfo.mLocation_id = cursor.getString(cursor.getColumnIndex(locationIdColumn));
	    		 locationInfo.mLocation_name = cursor.getString(cursor.getColumnIndex(locationNameColumn));		
				 locationInfo.mSubtitle = cursor.getString(cursor.getColumnIndex(locationSubtitleColumn));
				 // Only locationText is parsed back into mText; t_routes is selected but never
				 // read into the object.
				 locationInfo.mText = LocationInfo.valueOfmText(cursor.getString(cursor.getColumnIndex(locationTextColumn)));
				 locationInfo.mLatitude = cursor.getString(cursor.getColumnIndex(locationLatColumn));
	    		 locationInfo.mLongitude = cursor.getString(cursor.getColumnIndex(locationLongColumn));
	    		 locationInfo.mSPI = cursor.getString(cursor.getColumnIndex(locationSpiColumn));
				 locationInfo.mHeading = cursor.getString(cursor.getColumnIndex(locationHeadingColumn));
	    		 locationInfo.mEventName = cursor.getString(cursor.getColumnIndex(eventNameColumn));
				 locationInfo.mEventPlace = cursor.getString(cursor.getColumnIndex(eventPlaceColumn));
				 locationInfo.modes = cursor.getString(cursor.getColumnIndex(modesColumn));
				 locationInfo.destinationName = cursor.getString(cursor.getColumnIndex(destinationNameColumn));
				 int type = cursor.getInt(cursor.getColumnIndex(stopTypeColumn));
				 // Only the exact BUS_STOP type value maps to BUS_STOP; every other stored value
				 // becomes LIVE_TIMES_STOP.
				 locationInfo.stopType = type == CombineStopType.BUS_STOP.getType() ? CombineStopType.BUS_STOP : CombineStopType.LIVE_TIMES_STOP;
				 locationInfo.mNapTanId = cursor.getString(cursor.getColumnIndex(napTanIdColumn));
				 locationInfo.src = cursor.getString(cursor.getColumnIndex(srcColumn));
				 locationInfo.tid = cursor.getString(cursor.getColumnIndex(tidColumn));
				 locationInfo.a = cursor.getString(cursor.getColumnIndex("_a"));
				 // A stored "1" gives true, "0" gives false, and NULL or an empty string also
				 // gives false.
				 locationInfo.isExpanded = (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex(isExpandedColumn))) && !cursor.getString(cursor.getColumnIndex(isExpandedColumn)).equals("0"));
	    		 values.add(locationInfo);
	    		 cursor.moveToNext();
	    	 }
		 	}catch (SQLException e) {
	            e.printStackTrace();
		 	}finally {
	            if (cursor != null) {
	                cursor.close();
	            }
	        }
	    return values;
	}

	/**
	 * Same mapping as getAllRoutes. Rows are selected by locationId when it is non-empty,
	 * otherwise by nap_tan_id. With no ORDER BY, row order is whatever SQLite returns. Any
	 * exception is caught here, not only SQLException.
	 */
	public ArrayList<MyRoutes> getRoutesByLocation(String locationId,String nap_tan_id){
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
    	 Cursor cursor = null;
    	 ArrayList<MyRoutes> values = new ArrayList<MyRoutes>();

    			 try{
					 // String.valueOf on a null nap_tan_id produces the text "null", so that case
					 // matches only rows whose nap_tan_id is literally "null".
					 cursor = !TextUtils.isEmpty(locationId) ?
							 db.query(tableName,
							allColumns, "locationId = ?", new String[]{locationId}, null, null, null) :
							db.query(tableName,
									allColumns, "nap_tan_id = ?", new String[]{String.valueOf(nap_tan_id)}, null, null, null);
    			 int count = cursor.getCount();
    	    	 cursor.moveToFirst();
    	    	 for(int i=0;i<count;i++){
					 MyRoutes locationInfo = new MyRoutes();
    				 locationInfo.mLocation_id = cursor.getString(cursor.getColumnIndex(locationIdColumn));
    	    		 locationInfo.mLocation_name = cursor.getString(cursor.getColumnIndex(locationNameColumn));
					 locationInfo.mSubtitle = cursor.getString(cursor.getColumnIndex(locationSubtitleColumn));
    				 locationInfo.mText = LocationInfo.valueOfmText(cursor.getString(cursor.getColumnIndex(locationTextColumn)));
					 locationInfo.mLatitude = cursor.getString(cursor.getColumnIndex(locationLatColumn));
    	    		 locationInfo.mLongitude = cursor.getString(cursor.getColumnIndex(locationLongColumn));
    	    		 locationInfo.mSPI = cursor.getString(cursor.getColumnIndex(locationSpiColumn));
					 locationInfo.mHeading = cursor.getString(cursor.getColumnIndex(locationHeadingColumn));
    	    		 locationInfo.mEventName = cursor.getString(cursor.getColumnIndex(eventNameColumn));
					 locationInfo.mEventPlace = cursor.getString(cursor.getColumnIndex(eventPlaceColumn));
					 locationInfo.mNapTanId = cursor.getString(cursor.getColumnIndex(napTanIdColumn));
					 locationInfo.destinationName = cursor.getString(cursor.getColumnIndex(destinationNameColumn));

					 locationInfo.modes = cursor.getString(cursor.getColumnIndex(modesColumn));
					 int type = cursor.getInt(cursor.getColumnIndex(stopTypeColumn));
					 locationInfo.stopType = type == CombineStopType.BUS_STOP.getType() ? CombineStopType.BUS_STOP : CombineStopType.LIVE_TIMES_STOP;
					 locationInfo.src = cursor.getString(cursor.getColumnIndex(srcColumn));
					 locationInfo.tid = cursor.getString(cursor.getColumnIndex(tidColumn));
					 locationInfo.a = cursor.getString(cursor.getColumnIndex("_a"));
					 locationInfo.isExpanded = (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex(isExpandedColumn))) && !cursor.getString(cursor.getColumnIndex(isExpandedColumn)).equals("0"));
					 values.add(locationInfo);
    	    		 cursor.moveToNext();
    	    	 }
    			 }catch (Exception e) {
    				 e.printStackTrace();
    			 }finally {
    		            if (cursor != null) {
    		                cursor.close();
    		            }
    		     }
    	    return values;
	}

	/**
	 * Lists every row stored under one nap_tan_id, whatever its event or location id, mapped the
	 * same way as getAllRoutes.
	 */
	public ArrayList<MyRoutes> getRoutesByNapTanId(String nap_tan_id){
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
    	 Cursor cursor = null;
    	 ArrayList<MyRoutes> values = new ArrayList<MyRoutes>();

    			 try{
						cursor =
							db.query(tableName,
									allColumns, "nap_tan_id = ?", new String[]{String.valueOf(nap_tan_id)}, null, null, null);
    			 		int count = cursor.getCount();
						cursor.moveToFirst();
						for (int i = 0; i < count; i++) {
							MyRoutes locationInfo = new MyRoutes();
							locationInfo.mLocation_id = cursor.getString(cursor.getColumnIndex(locationIdColumn));
							locationInfo.mLocation_name = cursor.getString(cursor.getColumnIndex(locationNameColumn));
							locationInfo.mSubtitle = cursor.getString(cursor.getColumnIndex(locationSubtitleColumn));
							locationInfo.mText = LocationInfo.valueOfmText(cursor.getString(cursor.getColumnIndex(locationTextColumn)));
							locationInfo.mLatitude = cursor.getString(cursor.getColumnIndex(locationLatColumn));
							locationInfo.mLongitude = cursor.getString(cursor.getColumnIndex(locationLongColumn));
							locationInfo.mSPI = cursor.getString(cursor.getColumnIndex(locationSpiColumn));
							locationInfo.mHeading = cursor.getString(cursor.getColumnIndex(locationHeadingColumn));
							locationInfo.mEventName = cursor.getString(cursor.getColumnIndex(eventNameColumn));
							locationInfo.mEventPlace = cursor.getString(cursor.getColumnIndex(eventPlaceColumn));
							locationInfo.mNapTanId = cursor.getString(cursor.getColumnIndex(napTanIdColumn));
							locationInfo.modes = cursor.getString(cursor.getColumnIndex(modesColumn));
							locationInfo.destinationName = cursor.getString(cursor.getColumnIndex(destinationNameColumn));

							int type = cursor.getInt(cursor.getColumnIndex(stopTypeColumn));
							locationInfo.stopType = type == CombineStopType.BUS_STOP.getType() ? CombineStopType.BUS_STOP : CombineStopType.LIVE_TIMES_STOP;
							locationInfo.src = cursor.getString(cursor.getColumnIndex(srcColumn));
							locationInfo.tid = cursor.getString(cursor.getColumnIndex(tidColumn));
							locationInfo.a = cursor.getString(cursor.getColumnIndex("_a"));
							locationInfo.isExpanded = (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex(isExpandedColumn))) && !cursor.getString(cursor.getColumnIndex(isExpandedColumn)).equals("0"));
							values.add(locationInfo);
							cursor.moveToNext();
						}
    			 }catch (SQLException e) {
    				 e.printStackTrace();
    			 }finally {
    		            if (cursor != null) {
    		                cursor.close();
    		            }
    		     }
    	    return values;
	}

	/**
	 * Reads the temp_ copy left by a schema change. SELECT * is used and each column is checked
	 * for -1 because the older table may lack some columns. A missing text column becomes "", and
	 * a missing locationText becomes an empty list. If the temp table does not exist, the query
	 * throws an SQLiteException, which this catch handles, so an empty list is returned.
	 */
	public ArrayList<MyRoutes> readTempRoutes(SQLiteDatabase db){
		 Cursor cursor = null;
		 ArrayList<MyRoutes> values = new ArrayList<MyRoutes>();

		 try{

			 cursor = db.rawQuery("SELECT * FROM temp_"+tableName, null);
			 int count = cursor.getCount();
			 cursor.moveToFirst();
			 for(int i=0;i<count;i++){
				 MyRoutes myRoutes = new MyRoutes();

				 myRoutes.mLocation_id = cursor.getColumnIndex(locationIdColumn) != -1 ? cursor.getString(cursor.getColumnIndex(locationIdColumn)) : "" ;

				 myRoutes.mLocation_name = cursor.getColumnIndex(locationNameColumn) != -1 ? cursor.getString(cursor.getColumnIndex(locationNameColumn)) : "" ;

				 myRoutes.mSubtitle = cursor.getColumnIndex(locationSubtitleColumn) != -1 ? cursor.getString(cursor.getColumnIndex(locationSubtitleColumn)) : "" ;

				 myRoutes.mText = (cursor.getColumnIndex(locationTextColumn) != -1 ? LocationInfo.valueOfmText(cursor.getString(cursor.getColumnIndex(locationTextColumn))) : new ArrayList<>() );

				 myRoutes.mLatitude = cursor.getColumnIndex(locationLatColumn) != -1 ? cursor.getString(cursor.getColumnIndex(locationLatColumn)) : "" ;

				 myRoutes.mLongitude = cursor.getColumnIndex(locationLongColumn) != -1 ? cursor.getString(cursor.getColumnIndex(locationLongColumn)) : "" ;

				 myRoutes.mSPI = cursor.getColumnIndex(locationSpiColumn) != -1 ? cursor.getString(cursor.getColumnIndex(locationSpiColumn)) : "" ;

				 myRoutes.mHeading = cursor.getColumnIndex(locationHeadingColumn) != -1 ? cursor.getString(cursor.getColumnIndex(locationHeadingColumn)) : "" ;

				 myRoutes.mEventName = cursor.getColumnIndex(eventNameColumn) != -1 ? cursor.getString(cursor.getColumnIndex(eventNameColumn)) : "" ;

				 myRoutes.mEventPlace = cursor.getColumnIndex(eventPlaceColumn) != -1 ? cursor.getString(cursor.getColumnIndex(eventPlaceColumn)) : "" ;

				 myRoutes.modes = cursor.getColumnIndex(modesColumn) != -1 ? cursor.getString(cursor.getColumnIndex(modesColumn)) : "" ;

				 myRoutes.destinationName = cursor.getColumnIndex(destinationNameColumn) != -1 ? cursor.getString(cursor.getColumnIndex(destinationNameColumn)) : "" ;


				 // A table with no stop_type column holds only bus stops as far as this code can
				 // tell, so those rows default to BUS_STOP.
				 if(cursor.getColumnIndex(stopTypeColumn) != -1) {
					 int type = cursor.getInt(cursor.getColumnIndex(stopTypeColumn));
					 myRoutes.stopType = type == CombineStopType.BUS_STOP.getType() ? CombineStopType.BUS_STOP : CombineStopType.LIVE_TIMES_STOP;
				 }else {
					 myRoutes.stopType = CombineStopType.BUS_STOP;
				 }


				 myRoutes.mNapTanId = cursor.getColumnIndex(napTanIdColumn) != -1 ? cursor.getString(cursor.getColumnIndex(napTanIdColumn)) : "" ;

				 myRoutes.src = cursor.getColumnIndex(srcColumn) != -1 ? cursor.getString(cursor.getColumnIndex(srcColumn)) : "" ;

				 myRoutes.tid = cursor.getColumnIndex(tidColumn) != -1 ? cursor.getString(cursor.getColumnIndex(tidColumn)) : "" ;

				 myRoutes.a = cursor.getColumnIndex("_a") != -1 ? cursor.getString(cursor.getColumnIndex("_a")) : "" ;

				 // This differs from getAllRoutes: a missing column or a NULL value gives true
				 // here, and only a stored "0" gives false.
				 myRoutes.isExpanded = (cursor.getColumnIndex(isExpandedColumn) == -1 || !"0".equals(cursor.getString(cursor.getColumnIndex(isExpandedColumn))));


				 values.add(myRoutes);
				 cursor.moveToNext();
			 }
		 	}catch (SQLException e) {
	            e.printStackTrace();
		 	}finally {
	            if (cursor != null) {
	                cursor.close();
	            }
	        }
	    return values;
	}

	/**
	 * Migrates the table in two phases, both on the passed handle. First it makes sure the table
	 * exists and copies in any rows left in temp_, skipping those already present by key. Then it
	 * renames the live table to temp_, recreates it, and copies over the columns that both schemas
	 * share. Any exception that escapes is sent to Crashlytics instead of failing the upgrade.
	 */
	public void upgradeTable(SQLiteDatabase db, LocationDbHelper helper) {
    	try {
			Logger.debug(this.getClass().getName(), "upgradeTable");
			LocationTable locationTable = new LocationTable();

			locationTable.createTable(db);

			try {


				ArrayList<MyRoutes> values = locationTable.readTempRoutes(db);

				for (int i = 0; i < values.size(); i++) {
					MyRoutes myRoutes = values.get(i);
					// Rows that are neither bus stops nor tube lines are dropped. Existing rows
					// are looked up in the live table, so a row is never added twice under the
					// same key.
					if (myRoutes.isMyBus() && !existsLocation(db, myRoutes.mEventName, myRoutes.mLocation_id)) {
						insertRoute(db, myRoutes);
					} else if (myRoutes.isTubeLine() && !existsTubeLine(db, myRoutes.mNapTanId, myRoutes.mEventName, myRoutes.mEventPlace, myRoutes.destinationName)) {
						insertRoute(db, myRoutes);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Dropping the temp table in finally means a failed salvage does not leave it
				// behind to block the rename below.
				db.execSQL("DROP TABLE IF EXISTS temp_" + tableName);
			}

			String tempTable = "temp_" + tableName;
			// ALTER TABLE ... RENAME fails if the target name exists, so the temp table is dropped
			// again before renaming.
			db.execSQL("DROP TABLE IF EXISTS " + tempTable);

			// The old column list must be taken before the rename, while the table still has its
			// original name.
			ArrayList<String> oldColumns = helper.getTableColumns(db, tableName);

			String rename = "ALTER TABLE " + tableName + " RENAME TO " + tempTable;
			db.execSQL(rename);
			/*CREATE UPDATED TABLES*/
			locationTable.createTable(db);

			ArrayList<String> newColumns = helper.getTableColumnsNoRows(db, tableName);
			// Keeps only the names present in both lists. For example, old [_id, locationId, src]
			// and new [_id, locationId, src, d_name] give [_id, locationId, src]. Columns found
			// only in the old table are discarded, and new-only columns are left at their
			// defaults.
			oldColumns.retainAll(newColumns);

			String cols = helper.join(oldColumns, ",");
			String[] fromDate = {tableName, cols, cols, tableName};
			// Produces, for example, "INSERT INTO Mybuseslocationtable (_id,locationId,src) SELECT
			// _id,locationId,src FROM temp_Mybuseslocationtable". Copying _id keeps the original
			// ids and order.
			String query = String.format("INSERT INTO %s (%s) SELECT %s FROM temp_%s", (Object[]) fromDate);

			// If this INSERT throws, the outer catch records the error and skips the drop, so the
			// old rows stay in temp_ and the salvage phase picks them up on a later call.
			db.execSQL(query);
			db.execSQL("DROP TABLE " + tempTable);
		}catch (Exception ex){
			FirebaseCrashlytics.getInstance().recordException(ex);
		}
	}

	/**
	 * A null where clause deletes every row.
	 */
	private void clearTable(){
		try {
			DatabaseManager.getInstance().openDatabase().delete(tableName, null, null);
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Writes a MyRoutes as a new row on the given handle and ignores failures. It fills the same
	 * columns as updateRoute, and unlike insertRow it keeps the object's own isExpanded value.
	 */
	private void insertRoute(SQLiteDatabase db,  MyRoutes myRoutes) {
		try {
			myRoutes.mSPI = TextUtils.isEmpty(myRoutes.mSPI) ? "-" : myRoutes.mSPI;
			ContentValues values = new ContentValues();
			values.put(locationIdColumn, myRoutes.mLocation_id);
			values.put(stopTypeColumn, myRoutes.stopType.getType());
			values.put(locationNameColumn, myRoutes.mLocation_name);
			values.put(locationSubtitleColumn, myRoutes.mSubtitle);
			values.put(locationTextColumn, LocationInfo.mTextToString(myRoutes.mText));
			values.put(locationLatColumn, myRoutes.mLatitude);
			values.put(locationLongColumn, myRoutes.mLongitude);
			values.put(locationSpiColumn, myRoutes.mSPI);
			values.put(locationHeadingColumn, myRoutes.mHeading);
			values.put(eventNameColumn, myRoutes.mEventName);
			values.put(eventPlaceColumn, myRoutes.mEventPlace);
			values.put(napTanIdColumn, myRoutes.mNapTanId);
			values.put(routesColumn, LocationInfo.mTextToString(myRoutes.mText));
			values.put(tidColumn, myRoutes.tid);
			values.put(modesColumn, myRoutes.modes);
			values.put(destinationNameColumn, myRoutes.destinationName);
			values.put(srcColumn, myRoutes.src);
			values.put("_a", myRoutes.a);
			values.put(isExpandedColumn, myRoutes.isExpanded);
			db.insert(tableName, null, values);
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Returns true when at least one row matches all four live-times key values. It returns false
	 * on no match and also when the query throws. Parameters arrive as (nap, event, place,
	 * destination), while the bind order follows the clause: nap, event, destination, place.
	 */
	private boolean existsTubeLine(SQLiteDatabase db, String nap_tan_id, String event_name, String event_place, String destinationName) {
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT * FROM "+tableName+" WHERE "+napTanIdColumn+" = ? AND "+eventNameColumn + " = ? AND "
			+ destinationNameColumn + " = ? AND "+eventPlaceColumn+" = ?" +
					 " ORDER BY "+ID, new String[] { nap_tan_id, event_name, destinationName, event_place });

			if (cursor.getCount() > 0) {
				return true;
			} 
		}catch (SQLException e) {
            e.printStackTrace();
        }finally {
            if (cursor != null) {
                cursor.close();
            }
        }
			
		
		return false;
	}

	/**
	 * Returns true when a row has this location id and event name, and false on no match or a
	 * query error.
	 */
	private boolean existsLocation(SQLiteDatabase db, String event_name, String location_id) {
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT * FROM "+tableName+" WHERE "+locationIdColumn+" = ? AND "+eventNameColumn + " = ? ORDER BY "+ID, new String[] { location_id, event_name });

			if (cursor.getCount() > 0) {
				return true;
			} 
		}catch (SQLException e) {
            e.printStackTrace();
        }finally {
            if (cursor != null) {
                cursor.close();
            }
        }
			
		
		return false;
	}

	/**
	 * Public form of existsLocation that uses the database handle from DatabaseManager.
	 */
	public boolean hasLocation(String event_name, String location_id){
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		return existsLocation(db, event_name, location_id);
	}

	/**
	 * Public form of existsTubeLine that uses the database handle from DatabaseManager.
	 */
	public boolean hasTubeLine(String nap_tan_id, String event_name, String event_place, String destinationName){
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		return existsTubeLine( db, nap_tan_id, event_name, event_place, destinationName);
	}

	/**
	 * Returns one row per stop, keeping the first row in _id order for each location id or
	 * nap_tan_id, compared case-insensitively. For example, A(loc "12", event X), B(loc "12",
	 * event Y) and C(loc "", nap "940G") give [A, C]. A kept row with both ids empty never matches
	 * a later row. Each row is compared against all kept rows, so the cost grows with the square
	 * of the row count.
	 */
	public ArrayList<MyRoutes> getUniqueRoutes(){
		ArrayList<MyRoutes> values = new ArrayList<MyRoutes>();
		try {
			 ArrayList<MyRoutes> allRoutes = getAllRoutes();

			for(int i=0; i< allRoutes.size(); i++){
				MyRoutes myRoute = allRoutes.get(i);
				boolean hasRoute = false;
				for(MyRoutes route : values){
					// An empty id on the kept row is skipped, so two rows that both lack a
					// location id are not merged on that field.
					if((!TextUtils.isEmpty(route.mLocation_id) &&route.mLocation_id.equalsIgnoreCase(myRoute.mLocation_id)) || (!TextUtils.isEmpty(route.mNapTanId) &&route.mNapTanId.equalsIgnoreCase(myRoute.mNapTanId))){
						hasRoute = true;
						break;
					}
				}

				if(!hasRoute)
				values.add(myRoute);
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		return values;
	}

	/**
	 * Replaces the whole table with one row per (route, event) pair. A route with no entry in
	 * eventMap ends up with no rows, and routes that are neither bus stops nor tube lines are
	 * skipped. Failed inserts return -1, which is ignored here.
	 */
	public void replaceAll(ArrayList<MyRoutes> myRoutesList, HashMap<MyRoutes, ArrayList<CombinedEventInfo>> eventMap){

		/*Delete all rows*/
		clearTable();

		// Rows were already cleared above, so a failure partway through leaves only the rows
		// inserted so far.
		for(int i = 0; i< myRoutesList.size(); i++){
			MyRoutes myRoutes = myRoutesList.get(i);
			ArrayList<CombinedEventInfo> eventsInfo = eventMap.get(myRoutes);

			if(eventsInfo != null){
				for(int j= 0; j< eventsInfo.size(); j++){

					// Bus rows leave routes, modes, destination and tid as empty strings and take
					// the event name and place from the event entry.
					if(myRoutes.isMyBus()) {
						LocationInfo locationInfo = myRoutes.toLocationInfo();
						insertRow(locationInfo.mLocation_id,
								locationInfo.mLocation_name,
								locationInfo.mSubtitle,
								LocationInfo.mTextToString(locationInfo.mText),
								locationInfo.mLatitude,
								locationInfo.mLongitude,
								locationInfo.mSPI,
								locationInfo.mHeading, eventsInfo.get(j).mEventname, eventsInfo.get(j).mEventplace, locationInfo.mNapTanId, "", "", "", "", locationInfo.src, locationInfo.a, CombineStopType.BUS_STOP);
					}else if(myRoutes.isTubeLine()) {
						// Tube rows store tubeLine.id as both the location id and the nap_tan_id,
						// and take the destination from the event. The empty SPI becomes "-"
						// inside insertRow.
						TubeLine tubeLine = myRoutes.toTubeLine();
						insertRow(tubeLine.id,
								tubeLine.name,
								"",
								"",
								String.valueOf(tubeLine.lat),
								String.valueOf(tubeLine.lng),
								"",
								"", eventsInfo.get(j).mEventname, eventsInfo.get(j).mEventplace, tubeLine.id, LocationInfo.mTextToString(tubeLine.routes), tubeLine.modes, eventsInfo.get(j).destinationName, tubeLine.tid, tubeLine.src, tubeLine.a, CombineStopType.LIVE_TIMES_STOP);
					}
				}
			}

		}
	}


	/**
	 * Sets tid and stores the serialised route list in both locationText and t_routes. The update
	 * applies to every row whose nap_tan_id equals id, across all events, and leaves the other
	 * columns unchanged.
	 */
	public void updateRouteText(String id, String tid, ArrayList<Route> routes){

		try {
			SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();


			ContentValues values = new ContentValues();

			values.put(tidColumn, tid);
			values.put(locationTextColumn, LocationInfo.mTextToString(routes));
			values.put(routesColumn, LocationInfo.mTextToString(routes));

			db.update(tableName, values,  napTanIdColumn + " = ?" , new String[]{
					id}) ;

		}catch (Exception e){
			e.printStackTrace();
		}


	}

}
