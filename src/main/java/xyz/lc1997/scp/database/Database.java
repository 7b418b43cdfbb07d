/*
 * Stores favourite pages in a local SQLite database kept in a DataBase folder under the app's data
 * directory. MB_LIKE holds the tags and is seeded on creation with tag 0. T_LIKE links each page
 * URL to the tags it is filed under, keyed by the pair of URL and tag id. Every public method
 * opens the database, runs its statements and closes it again before returning, so no connection
 * is kept between calls. getLikeType returns tags with their page counts, and getAllLike builds
 * grouped lists for display.
 */
package xyz.lc1997.scp.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import xyz.lc1997.scp.bean.ExlistChildBean;
import xyz.lc1997.scp.bean.ExlistGroupBean;
import xyz.lc1997.scp.bean.LikeItemBean;

/**
 * 用于数据库操作
 */
public class Database extends SQLiteOpenHelper {
    private static final String name = "/DataBase/SCP.db";
    private static final int version = 1;

    public Database(Context context) {
        // The name is an absolute path, so the file sits at the app's data directory plus
        // /DataBase/SCP.db rather than in the default databases folder.
        super(context, context.getApplicationInfo().dataDir + name, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The composite key lets one URL appear once per tag, so a page can be filed under several
        // tags at the same time.
        db.execSQL("CREATE TABLE T_LIKE (url VARCHAR(100), name VARCHAR(20), type_id INTEGER, " +
                "PRIMARY KEY (url, type_id))");

        db.execSQL("CREATE TABLE MB_LIKE (type_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "type_name VARCHAR(20))");
        // The default tag takes id 0, so the first tag added later through AUTOINCREMENT gets id
        // 1.
        db.execSQL("INSERT INTO MB_LIKE VALUES (0, 'SCP基金会')");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        //此处用于更新数据库
        //当前未做任何操作

    }

    /**
     * 插入或删除收藏
     *
     * @param href  url的地址
     * @param title url的标题
     * @param list  标签列表
     */
    public void insertOrDeleteLikes(String href, String title, List<LikeItemBean> list) {
        SQLiteDatabase database = getWritableDatabase();
        int id;

        // Each entry in list decides one tag for this page: a selected tag gains a row and an
        // unselected one loses its row. Tags that are not in list are left untouched.
        for (int i = 0; i < list.size(); i++) {
            id = list.get(i).getId();
            if (list.get(i).isSelected()) {
                database.execSQL("INSERT INTO T_LIKE VALUES (?, ?, ?)",
                        new Object[]{href, title, id});
            } else {
                database.execSQL("DELETE FROM T_LIKE WHERE url = ? AND type_id = ?",
                        new Object[]{href, id});
            }

        }

        database.close();
    }

    /**
     * 获取某页面的已收藏标签的id
     *
     * @param url 某页面的url
     * @return 该页面已收藏标签的id列表
     */
    public ArrayList<Integer> getLikeExistTypeIdByUrl(String url) {
        ArrayList<Integer> list = new ArrayList<>();
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.rawQuery("SELECT type_id FROM T_LIKE "
                + "WHERE url = ?", new String[]{String.valueOf(url)});
        // A URL that is not filed under any tag gives an empty list.
        while (cursor.moveToNext()) {
            list.add(cursor.getInt(0));
        }
        cursor.close();
        database.close();

        return list;
    }

    /**
     * 获取所有的标签类型
     *
     * @return 标签类型列表
     */
    public ArrayList<LikeItemBean> getLikeType() {
        ArrayList<LikeItemBean> list = new ArrayList<>();
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.rawQuery("SELECT type_id, type_name FROM MB_LIKE", null);
        Cursor cu;
        int id;
        while (cursor.moveToNext()) {
            id = cursor.getInt(0);
            // One COUNT query per tag gives how many pages sit under it. The id is an int read
            // from the table, so it is concatenated straight into the SQL. A tag with no pages
            // yields 0, because COUNT(*) returns a row even when nothing matches.
            cu = database.rawQuery("SELECT COUNT(*) FROM T_LIKE "
                    + "WHERE type_id = "
                    + id, null);
            cu.moveToNext();
            list.add(new LikeItemBean(id, cursor.getString(1), cu.getInt(0)));
            cu.close();
        }
        cursor.close();
        database.close();
        return list;
    }

    /**
     * 增添新标签
     *
     * @param typeName 新标签名称
     */
    public void addLikeType(String typeName) {
        SQLiteDatabase database = getWritableDatabase();
        database.execSQL("INSERT INTO MB_LIKE (type_name) VALUES (?)",
                new Object[]{typeName});
        database.close();
    }

    /**
     * 删除某个标签
     *
     * @param type_id 该标签的id
     */
    public void deleteLikeType(int type_id) {
        SQLiteDatabase database = getWritableDatabase();
        // The tag's rows in T_LIKE are removed first, so no favourite is left pointing at a tag
        // that no longer exists.
        database.execSQL("DELETE FROM T_LIKE WHERE type_id = ?", new Object[]{type_id});
        database.execSQL("DELETE FROM MB_LIKE WHERE type_id = ?", new Object[]{type_id});
        database.close();
    }

    /**
     * 修改某个标签名称
     *
     * @param type_id    该标签的id
     * @param new_string 新标签名称
     */
    public void modifyLikeType(int type_id, String new_string) {
        SQLiteDatabase database = getWritableDatabase();
        database.execSQL("UPDATE MB_LIKE SET type_name = ? WHERE type_id = ?",
                new Object[]{new_string, type_id});
        database.close();
    }

    /**
     * 获取所有已收藏的页面
     *
     * @return 收藏列表
     */
    public List<ExlistGroupBean> getAllLike() {
        List<ExlistGroupBean> list = new ArrayList<>();
        SQLiteDatabase database = getReadableDatabase();
        String lastType = null;
        ExlistGroupBean groupBean = null;
        // LEFT JOIN keeps tags that have no pages, returning one row with a null url and name for
        // each of them.
        Cursor cursor = database.rawQuery("SELECT MB_LIKE.type_name, T_LIKE.url, T_LIKE.name " +
                "FROM MB_LIKE LEFT JOIN T_LIKE ON MB_LIKE.type_id = T_LIKE.type_id", null);
        while (cursor.moveToNext()) {
            // A new group starts whenever the tag name differs from the previous row's. For rows
            // (A,u1), (A,u2), (B,null) this yields group A with two children and group B with
            // none. Rows are merged only while equal names come one after another.
            if (cursor.getString(0).equals(lastType)) {
                ExlistChildBean childBean = new ExlistChildBean();
                childBean.setLink(cursor.getString(1));
                childBean.setTitle(cursor.getString(2));
                groupBean.addChild(childBean);
            } else {
                lastType = cursor.getString(0);
                groupBean = new ExlistGroupBean();
                groupBean.setTitle(lastType);
                //当某类标签下没有收藏的页面的情况
                if (cursor.getString(1) != null) {
                    ExlistChildBean childBean = new ExlistChildBean();
                    childBean.setLink(cursor.getString(1));
                    childBean.setTitle(cursor.getString(2));
                    groupBean.addChild(childBean);
                }
                list.add(groupBean);
            }
        }
        cursor.close();
        database.close();

        return list;
    }
}
