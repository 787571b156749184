/*
 * Static pass-through layer over kd.bos.db.DB. Every method forwards its arguments unchanged to
 * the DB method of the same name and returns that result directly, so ids, statements, queries and
 * read/write routing all go through one class. It adds no state, checks or error handling of its
 * own.
 */
package kd.fi.arapcommon.db;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.db.splittingread.RW;

/**
 * Holds no fields, and every member is static.
 */
public class DbMocker {

    /**
     * 生成表内唯一id
     *
     * @param entity 表名
     */
    public static long genLongId(String entity) {
        // The id is generated per table, so ids from different entity names can repeat.
        return DB.genLongId(entity);
    }

    /**
     * 生成全局id
     */
    public static long genGlobalLongId() {
        return DB.genGlobalLongId();
    }

    /**
     * 执行sql
     *
     * @param route 库路由
     * @param sql 可执行sql
     * @param params 参数
     * @return 执行结果
     */
    public static boolean execute(DBRoute route, String sql, Object[] params) {
        // The route selects the database, and params bind to the statement's placeholders in
        // order.
        return DB.execute(route, sql, params);
    }

    /**
     * 批量执行更新
     *
     * @param route      数据库路由
     * @param sql        sql语句
     * @param paramsList 每一行参数为列表中的一个元素
     * @return 返回批量更新结果
     */
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        // Each array in paramsList is one row's parameters, and the returned array has one result
        // per row, as DB.executeBatch reports them.
        return DB.executeBatch(route, sql, paramsList);
    }

    /**
     * Overload with no parameters, for SQL that has no placeholders.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return DB.queryDataSet(algoKey, route, sql);
    }

    /**
     * 应用处理器执行指定的SQL
     *
     * @param route  库路由
     * @param sql    SQL语句(带?号)
     * @param params 准备语句的参数(实际值)
     * @param rh     结果处理器(回调)
     * @param <T>    泛型
     * @return 返回查询结果
     */
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> rh) {
        // The handler turns the open result set into T, and that value is returned as is.
        return DB.query(route, sql, params, rh);
    }

    /**
     * 应用处理器执行指定的SQL
     *
     * @param route 库路由
     * @param sql   SQL语句
     * @param rh    结果处理器(回调)
     * @param <T>   泛型
     * @return 返回查询结果
     */
    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> rh){
        return DB.query(route, sql, rh);
    }

    /**
     *
     * @param algoKey 算法上下文key
     * @param route 路由
     * @param sql sql语句
     * @param params 参数数组
     * @return 返回数据集
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params){
        return DB.queryDataSet(algoKey, route, sql, params);
    }

    /**
     *
     * @param route 库路由
     * @param sql 语句
     * @return 返回执行结果
     */
    public static boolean execute(DBRoute route, String sql){
        return DB.execute(route, sql);
    }

    /**
     *
     * @param algoKey 算法上下文key
     * @param route 路由
     * @param sql 语句
     * @return 返回数据集
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql){
        // Takes a SqlBuilder instead of a string plus parameter array.
        return DB.queryDataSet(algoKey, route, sql);
    }

    /**
     * Asks DB for count global ids in a single call, instead of calling genGlobalLongId count
     * times.
     */
    public static long[] genGlobalLongIds(int count) {
        return DB.genGlobalLongIds(count);
    }

    /**
     * Returns DB's read/write routing object without change.
     */
    public static RW rw() {
        return DB.rw();
    }

}
