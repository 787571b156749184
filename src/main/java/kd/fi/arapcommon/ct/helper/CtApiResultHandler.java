package kd.fi.arapcommon.ct.helper;

import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 用于获取api调用后的返回值的通用接口
 *
 */
public interface CtApiResultHandler extends BiConsumer<List<DynamicObject>, Map> {

}
