/*
 * Turns a plugin class name from arap_execcontrol into an IExecCtrlService by reflection, using
 * its no-argument constructor. The lookup by number loads the record, instantiates the plugin and
 * keeps the outcome in ThreadCache. Repeated calls then reuse that instance and also remember a
 * missing record, and an existing but disabled record yields null. The lookup by record
 * instantiates anew on every call and ignores the enable flag.
 */
package kd.fi.arapcommon.excecontrol;

import kd.bos.cache.CacheLoader;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.util.StringUtils;

public class ExecCtrlServiceFactory {

    private static final Log logger = LogFactory.getLog(ExecCtrlServiceFactory.class);


    /**
     * Returns the cached service only when the record exists, names an IExecCtrlService and is
     * enabled; otherwise it returns null.
     */
    public static IExecCtrlService getCtrlService(String number){
        if (StringUtils.isEmpty(number)) {
            return null;
        }

        // The result is cached under the prefix plus the number, so later calls with the same key
        // reuse it, including a not-found result.
        ExecCtrlServiceParam param = (ExecCtrlServiceParam) ThreadCache.get("getCtrlService" + number,
                new CacheLoader<ExecCtrlServiceParam>() {
            @Override
            public ExecCtrlServiceParam load() {
                DynamicObject ctrlServiceObj = BusinessDataServiceHelper.loadSingle("arap_execcontrol", "number,plugin,enable",
                        new QFilter[]{new QFilter("number", "=", number)});

                if(ctrlServiceObj == null){
                    return genNoExistParam();
                }

                String plugin = ctrlServiceObj.getString("plugin");
                if(StringUtils.isEmpty(plugin)){
                    return genNoExistParam();
                }

                // Disabled records are still instantiated and cached, because the enable check
                // happens only after the cache lookup.
                boolean enable = ctrlServiceObj.getBoolean("enable");

                try {
                    Class<?> serviceClass = Class.forName(plugin);
                    Object service = serviceClass.newInstance();
                    // A class that is not an IExecCtrlService is treated like a missing record
                    // rather than as an error.
                    if(service instanceof IExecCtrlService){
                        ExecCtrlServiceParam param = new ExecCtrlServiceParam();
                        param.setService((IExecCtrlService)service);
                        param.setEnable(enable);
                        return param;
                    }else{
                        return genNoExistParam();
                    }
                } catch (Throwable e) {
                    throw new RuntimeException(e);
                }
            }
        }, true);


        if(param != null && param.isExist() && param.isEnable()){
            return param.getService();
        }else{
            return null;
        }
    }

    private static ExecCtrlServiceParam genNoExistParam(){
       ExecCtrlServiceParam param = new ExecCtrlServiceParam();
       param.setExist(false);
       return param;
    }

    static class ExecCtrlServiceParam{
        private IExecCtrlService service;
        private boolean enable;
        /**
         * Defaults to true, so only genNoExistParam produces a not-found marker.
         */
        private boolean exist = true;

        public IExecCtrlService getService() {
            return service;
        }

        public void setService(IExecCtrlService service) {
            this.service = service;
        }

        public boolean isEnable() {
            return enable;
        }

        public void setEnable(boolean enable) {
            this.enable = enable;
        }

        public boolean isExist() {
            return exist;
        }

        public void setExist(boolean exist) {
            this.exist = exist;
        }
    }



    /**
     * 根据传入的执行控制器配置，获取校验器
     */
    public static IExecCtrlService getCtrlService(DynamicObject execControl){

        // Returns null with a warning for a null record, an empty plugin or a wrong type. Class
        // loading or instantiation failures are logged and rethrown as RuntimeException.
        if(null == execControl){
            logger.warn("getCtrlService: param[execControl] is null.");
            return null;
        }

        String plugin = execControl.getString("plugin");
        if(StringUtils.isEmpty(plugin)){
            logger.warn("getCtrlService: execControl.plugin is null.");
            return null;
        }

        try {
            Class<?> serviceClass = Class.forName(plugin);
            Object service = serviceClass.newInstance();
            if(service instanceof IExecCtrlService){
                return (IExecCtrlService)service;
            }else{
                logger.warn("getCtrlService: service[" + plugin + "] is not an instanceof IExecCtrlService.");
                return null;
            }
        } catch (Throwable e) {
            logger.error("getCtrlService:" + e.getMessage());
            throw new RuntimeException(e);
        }
    }

}
