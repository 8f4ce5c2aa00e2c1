/*
 * Defines the SQLite schema behind the app's content URIs. It holds one base URI and one nested
 * class per table, and each class pairs a table URI with a static createTable that runs that
 * table's CREATE statement on the database it is given. The city and store tables are filled right
 * after creation from bundled XML resources, read through ShowApp.sInstance, so that instance must
 * exist before either createTable runs. The address table also gets a trigger, and the store,
 * banner and user tables get an index each.
 */
package com.valrara.showyu.provider;

import android.content.ContentValues;
import android.content.res.XmlResourceParser;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import com.support.libs.storage.AppConfig;
import com.support.libs.util.TraceLog;
import com.valrara.showyu.R;
import com.valrara.showyu.ShowApp;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public final class ShowyuContract {
    public ShowyuContract() {}

    public static final Uri CONTENT_URI = Uri.parse("content://com.valrara.showyu");

    /* 城市表 */
    public static final class CityTable implements BaseColumns {
        public static final Uri TABLE_URI = Uri.withAppendedPath(CONTENT_URI, "city");

        /**
         * Call once per database: the import below runs on every call whether or not the table
         * already existed, and it does not clear the table first, so a second call adds the rows
         * again.
         */
        public static final void createTable(SQLiteDatabase db) {
            // _id is an INTEGER PRIMARY KEY, so SQLite assigns it on insert; province_code, area
            // and area_code are not filled by the import.
            String sqlCreate = "CREATE TABLE if NOT EXISTS city ( "
                    + "_id INTEGER PRIMARY KEY, " + "name TEXT, " + "code INTEGER, "
                    + "quan_pinyin TEXT, " + "title_pinyin TEXT, "
                    + "province TEXT, "
                    + "province_code TEXT, "
                    + "area TEXT, "
                    + "area_code TEXT "
                    + ")";

            db.execSQL(sqlCreate);
            importCityData(db);
        }

        /**
         * Walks the parser's events from the current one to END_DOCUMENT and inserts one row per
         * city start tag; all other tags and events are passed over.
         */
        private static void importCityData(SQLiteDatabase db) {
            XmlResourceParser xrp = ShowApp.sInstance.getResources().getXml(R.xml.city_list);

            try {
                // One ContentValues is reused for every row and cleared per tag, so no value from
                // the previous city leaks into the next.
                ContentValues values = new ContentValues();
                while (xrp.getEventType() != XmlResourceParser.END_DOCUMENT) {
                    if (xrp.getEventType() == XmlResourceParser.START_TAG) {
                        if (xrp.getName().equals("city")) {
                            values.clear();
                            // Attributes are read by position, not by name, so each city element
                            // must list province, name, code, quan_pinyin and title_pinyin in
                            // exactly that order.
                            values.put("province", xrp.getAttributeValue(0));
                            values.put("name", xrp.getAttributeValue(1));
                            // The code is put as a string, and the column's INTEGER affinity turns
                            // numeric text such as "101" into the integer 101 when it is stored.
                            values.put("code", xrp.getAttributeValue(2));
                            values.put("quan_pinyin", xrp.getAttributeValue(3));
                            values.put("title_pinyin", xrp.getAttributeValue(4));
                            // SQLiteDatabase.insert returns -1 on a failed row instead of
                            // throwing, so a bad row is skipped and the loop goes on.
                            db.insert("city", _ID, values);
                        }
                    }
                    // Advancing at the end of each pass is what moves the loop toward
                    // END_DOCUMENT; without it the same event would be checked forever.
                    xrp.next();
                }
            } catch (XmlPullParserException e) {
            } catch (IOException e) {
            } finally {
                // Runs whether parsing ends normally or with an error. No transaction is used, so
                // rows inserted before a parse error stay in the table.
                xrp.close();
            }
        }
    }

    /* 兑换记录表 */
    public static final class DuihuanRecordTable implements BaseColumns {

        public static final Uri TABLE_URI = Uri.withAppendedPath(CONTENT_URI, "duihuan_record");

        public static final void createTable(SQLiteDatabase db) {
            // All columns, including amount, status and created_at, are TEXT, so ORDER BY on them
            // compares strings: "10" sorts before "9".
            String sqlCreate = "CREATE TABLE if NOT EXISTS duihuan_record ("
                    + "_id INTEGER PRIMARY KEY, "
                    + "record_id TEXT, "
                    + "item_id TEXT, "
                    + "item_name TEXT, "
                    + "item_pic TEXT, "
                    + "amount TEXT, "
                    + "status TEXT, "
                    + "created_at TEXT, "
                    + "user_id TEXT, "
                    + "data_1 TEXT, "
                    + "data_2 TEXT, "
                    + "data_3 TEXT "
                    + ")";
            db.execSQL(sqlCreate);
        }
    }

    /* 知识圈最高纪录表 */
    public static final class ZhishiTopRecordTable implements BaseColumns {

        public static final Uri TABLE_URI = Uri.withAppendedPath(CONTENT_URI, "zhishi_top_record");

        public static final void createTable(SQLiteDatabase db) {
            // total and right_count are TEXT, so numeric comparison or sorting needs a CAST, e.g.
            // CAST(right_count AS INTEGER).
            String sqlCreate = "CREATE TABLE if NOT EXISTS zhishi_top_record ("
                    + "_id INTEGER PRIMARY KEY, "
                    + "record_id TEXT, "
                    + "total TEXT, "
                    + "right_count TEXT, "
                    + "created_at TEXT, "
                    + "user_id TEXT, "
                    + "data_1 TEXT, "
                    + "data_2 TEXT, "
                    + "data_3 TEXT "
                    + ")";
            db.execSQL(sqlCreate);
        }
    }

    /* 文章表 */
    public static final class ArticleTable implements BaseColumns {

        public static final Uri TABLE_URI = Uri.withAppendedPath(CONTENT_URI, "article");

        public static final void createTable(SQLiteDatabase db) {
            // article_id and create_time are INTEGER with default 0, so they sort numerically; the
            // praise, reply and view counts are TEXT.
            String sqlCreate = "CREATE TABLE if NOT EXISTS article ("
                    + "_id INTEGER PRIMARY KEY, "
                    + "article_id INTEGER DEFAULT 0, "
                    + "category_id TEXT, "
                    + "create_time INTEGER DEFAULT 0, "
                    + "type INTEGER DEFAULT 0, "
                    + "title TEXT, "
                    + "content TEXT, "
                    + "url TEXT, "
                    + "icon_1 TEXT, " + "icon_2 TEXT, " + "icon_3 TEXT, " + "label TEXT, " + "appid TEXT, "
                    + "status TEXT, " + "user_name TEXT, " + "user_head TEXT, "
                    + "praise_size TEXT, " + "reply_size TEXT, " + "view_size TEXT "
                    + ")";

            db.execSQL(sqlCreate);
        }
    }

    /* 文章评论表 */
    public static final class ArticleReplyTable implements BaseColumns {

        public static final Uri TABLE_URI = Uri.withAppendedPath(CONTENT_URI, "article_reply");

        public static final void createTable(SQLiteDatabase db) {
            // article_id is TEXT here but INTEGER in the article table; create_time is an INTEGER
            // that defaults to 0.
            String sqlCreate = "CREATE TABLE if NOT EXISTS article_reply ("
                    + "_id INTEGER PRIMARY KEY, "
                    + "reply_id TEXT, "
                    + "create_time INTEGER DEFAULT 0, "
                    + "article_id TEXT, "
                    + "content TEXT, "
                    + "user_id TEXT, " + "user_head TEXT, " + "user_name TEXT, " + "app_id TEXT "
                    + ")";
            db.execSQL(sqlCreate);
        }    }


    /* 收货地址 */
    public static final class AddressTable implements BaseColumns {

        public static final Uri TABLE_URI = Uri.withAppendedPath(CONTENT_URI, "address");

        public static final void createTable(SQLiteDatabase db) {
            // selected is a 0/1 flag that the trigger below keeps to a single row set to 1.
            String sqlCreate = "CREATE TABLE if NOT EXISTS address ("
                    + "_id INTEGER PRIMARY KEY, "
                    + "address_id INTEGER DEFAULT 0, "
                    + "update_time INTEGER DEFAULT 0, "
                    + "address TEXT, " + "area TEXT, " + "phone TEXT, " + "user_name TEXT, "
                    + "userId TEXT, "
                    + "selected INTEGER DEFAULT 0 "
                    + ")";

            db.execSQL(sqlCreate);

            // Before any UPDATE that touches selected, every row currently at 1 is reset to 0,
            // across all userId values. Trace: A has 1 and B has 0; UPDATE address SET selected =
            // 1 WHERE _id = B first sets A to 0, then B to 1. Setting a row to 0 also clears all
            // others. The trigger has no IF NOT EXISTS, so a second createTable on the same
            // database throws here.
            String sqlTr = "CREATE TRIGGER update_address_selected "
                    + "BEFORE UPDATE OF selected ON address "
                    + "FOR EACH ROW "
                    + "BEGIN "
                    + "UPDATE address SET selected = 0 WHERE selected = 1 ; "
                    + " "
                    + " END ";

            db.execSQL(sqlTr);
        }
    }


    /* 商品店铺表 */
    public static final class StoreTable implements BaseColumns {

        public static final Uri TABLE_URI = Uri.withAppendedPath(CONTENT_URI, "store");

        public static final void createTable(SQLiteDatabase db) {
            // DECIMAL(3,6) only gives the columns NUMERIC affinity, since SQLite ignores declared
            // precision; new rows get distance -1 until it is set.
            String sqlCreate = "CREATE TABLE if NOT EXISTS store ("
                    + "_id INTEGER PRIMARY KEY, "
                    + "store_id TEXT, "
                    + "province TEXT, "
                    + "province_id INTEGER DEFAULT 0, "
                    + "city TEXT, "
                    + "city_id INTEGER DEFAULT 0, "
                    + "area TEXT, "
                    + "area_id INTEGER DEFAULT 0, "
                    + "name TEXT , "
                    + "latitude DECIMAL(3,6), "
                    + "longitude DECIMAL(3,6), "
                    + "address TEXT , "
                    + "picture TEXT, "
                    + "phone TEXT, "
                    + "distance INTEGER DEFAULT -1, "
                    + "is_busy TEXT, "
                    + "tag_id TEXT "
                    + ")";

            db.execSQL(sqlCreate);
            // This index is not unique and has no IF NOT EXISTS, so repeated store_id values are
            // allowed, but creating it twice throws.
            String stCre = "CREATE INDEX store_id ON store (store_id)";
            db.execSQL(stCre);
            importStoreData(db);
        }

        /**
         * Replaces the store table's contents with the rows in the bundled XML; phone, distance,
         * is_busy and tag_id are left at their defaults.
         */
        private static void importStoreData(SQLiteDatabase db) {
            if (AppConfig.debugEnabled) {
                TraceLog.debug("SY.", "importStoreData ..");
            }
            XmlResourceParser xrp = ShowApp.sInstance.getResources().getXml(R.xml.store_list);

            try {
                // Clearing first makes the import a full replace, so running it again does not
                // double the rows.
                db.delete("store", null, null);
                ContentValues values = new ContentValues();
                while (xrp.getEventType() != XmlResourceParser.END_DOCUMENT) {
                    if (xrp.getEventType() == XmlResourceParser.START_TAG) {
                        if (xrp.getName().equals("store")) {
                            values.clear();
                            // Positions 0 to 11 must appear in this order in each store element:
                            // province_id, province, city_id, city, area_id, area, store_id, name,
                            // address, latitude, longitude, picture.
                            values.put("province_id", xrp.getAttributeValue(0));
                            values.put("province", xrp.getAttributeValue(1));
                            values.put("city_id", xrp.getAttributeValue(2));
                            values.put("city", xrp.getAttributeValue(3));
                            values.put("area_id", xrp.getAttributeValue(4));
                            values.put("area", xrp.getAttributeValue(5));
                            values.put("store_id", xrp.getAttributeValue(6));
                            values.put("name", xrp.getAttributeValue(7));
                            values.put("address", xrp.getAttributeValue(8));
                            // Latitude and longitude arrive as strings; NUMERIC affinity stores
                            // numeric text such as "31.23" as a number.
                            values.put("latitude", xrp.getAttributeValue(9));
                            values.put("longitude", xrp.getAttributeValue(10));
                            values.put("picture", xrp.getAttributeValue(11));
                            db.insert("store", _ID, values);
                        }
                    }
                    xrp.next();
                }
            } catch (XmlPullParserException e) {
            } catch (IOException e) {
            } finally {
                xrp.close();
            }
        }
    }

    /*消息表*/
    public static final class MessageTable implements BaseColumns {

        public static final Uri TABLE_URI = Uri.withAppendedPath(CONTENT_URI, "message");

        public static final void createTable(SQLiteDatabase db) {
            // _id is the local row key, kept apart from the id column.
            String sqlCreate = "CREATE TABLE if NOT EXISTS message ("
                    + "_id INTEGER PRIMARY KEY, "
                    + "id INTEGER DEFAULT 0, "
                    + "type INTEGER DEFAULT 0, "
                    + "created_at INTEGER DEFAULT 0, "
                    + "new INTEGER DEFAULT 0, "
                    + "target_id_2 TEXT, "
                    + "url TEXT, "
                    + "extra TEXT, "
                    + "user_id TEXT, "
                    + "target_id_1 TEXT, "
                    + "description TEXT, "
                    + "content TEXT"
                    + ")";

            db.execSQL(sqlCreate);
        }
    }

    public static final class BannerTable implements BaseColumns {

        public static final Uri TABLE_URI = Uri.withAppendedPath(CONTENT_URI, "banner");

        public static final void createTable(SQLiteDatabase db) {
            String sqlCreate = "CREATE TABLE if NOT EXISTS banner ("
                    + "_id INTEGER PRIMARY KEY, "
                    + "banner_id INTEGER DEFAULT 0, "
                    + "topic_id INTEGER DEFAULT 0, "
                    + "place TEXT, "
                    + "title TEXT, "
                    + "url TEXT, "
                    + "image TEXT, "
                    + "type INTEGER DEFAULT 0, "
                    + "data TEXT, "
                    + "app_id TEXT, "
                    + "article_id TEXT, "
                    + "other TEXT "
                    + ")";

            db.execSQL(sqlCreate);
            // Non-unique index that speeds lookups by banner_id; it has no IF NOT EXISTS.
            String indexSql = "CREATE INDEX Banner_id ON banner (banner_id)";
            db.execSQL(indexSql);
        }
    }

    /* 用户表 */
    public static final class UserTable implements BaseColumns {

        public static final Uri TABLE_URI = Uri.withAppendedPath(CONTENT_URI, "user");

        public static final void createTable(SQLiteDatabase db) {
            // Most user fields are TEXT; sex, is_timeout, create_time and is_staff are INTEGER
            // with default 0.
            String sqlCreate = "CREATE TABLE if NOT EXISTS user ("
                    + "_id INTEGER PRIMARY KEY, "
                    + "user_id TEXT, "
                    + "type TEXT, "
                    + "name TEXT, "
                    + "employee_number TEXT, "
                    + "phone TEXT, "
                    + "head_icon TEXT, "
                    + "sex INTEGER DEFAULT 0, "
                    + "is_timeout INTEGER DEFAULT 0, "
                    + "create_time INTEGER DEFAULT 0, "
                    + "last_login_at TEXT, "
                    + "letter TEXT, "
                    + "is_manager TEXT, "
                    + "token TEXT, "
                    + "is_staff INTEGER DEFAULT 0, "
                    + "im_token TEXT, "
                    + "shop_id TEXT, "
                    + "position TEXT, "
                    + "department TEXT, "
                    + "description TEXT, "
                    + "signin_num TEXT, "
                    + "report_num TEXT "
                    + ")";
            db.execSQL(sqlCreate);
            // If the unique index cannot be created, for example because it already exists or
            // user_id holds duplicates, the error is dropped and the table is left without it.
            // While it exists, a second insert with the same non-null user_id fails (insert
            // returns -1); several NULL user_id values are still allowed.
            try {
                String indexSql = "CREATE UNIQUE INDEX User_id ON user (user_id)";
                db.execSQL(indexSql);
            } catch (Exception e) {
            }
        }
    }


}
