package kd.fi.arapcommon.formplugin.menu;

/**
 * 视图按钮的通用数据模型
 **/
public interface MenuItem {

    /**
     * 获取按钮标识
     * */
    String getMenuId();
}
