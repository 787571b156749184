/*
 * Gives the settle and push services that the receivables and payables apps publish under the
 * names of ServiceNameEnum. Each service is a proxy of its interface: a call is sent as a business
 * service call to the app owning the name (the "ar" app for the receivable and receipt services,
 * the "ap" app for the rest) with the interface method's name and arguments, and the answer,
 * which comes back across the service boundary as plain data, is turned into the method's
 * declared return type.
 */
package kd.fi.arapcommon.factory;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.arapcommon.api.param.ServiceNameEnum;
import kd.fi.arapcommon.api.push.IPushBillService;
import kd.fi.arapcommon.api.settle.ISettleService;

public class ArApServiceAPIFactory {

	private static final Set<String> AR_SERVICES = Stream.of(ServiceNameEnum.ARRECSETTLE, ServiceNameEnum.ARSELFSETTLE,
			ServiceNameEnum.RECSELFSETTLE, ServiceNameEnum.ARAPSETTLE, ServiceNameEnum.RECPAYSETTLE, ServiceNameEnum.ARPAYSETTLE,
			ServiceNameEnum.ARRECCLAIMSETTLE, ServiceNameEnum.BADDEBTRECOVERY, ServiceNameEnum.ARUPDATESETTLEDATE,
			ServiceNameEnum.PUSHFINADJUSTAR, ServiceNameEnum.PUSHFINAR, ServiceNameEnum.FINARTRANSFER, ServiceNameEnum.PUSHBUSAR,
			ServiceNameEnum.BUSARWOFF, ServiceNameEnum.FINARWRITEOFF, ServiceNameEnum.REVCFMWRITEOFF,
			ServiceNameEnum.PUSHARLIQUIDATION, ServiceNameEnum.ARUNSETTLE)
			.map(ServiceNameEnum::getValue).collect(Collectors.toSet());

	public static ISettleService getSettleService(String serviceName) {
		return getService(ISettleService.class, serviceName);
	}

	public static IPushBillService getPushBillService(String serviceName) {
		return getService(IPushBillService.class, serviceName);
	}

	private static <T> T getService(Class<T> type, String serviceName) {
		String app = AR_SERVICES.contains(serviceName) ? "ar" : "ap";
		Object proxy = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, method, args) -> {
			if (method.getDeclaringClass() == Object.class) {
				return invokeObjectMethod(p, method, args, serviceName);
			}
			Object result = DispatchServiceHelper.invokeBizService("fi", app, serviceName, method.getName(),
					args == null ? new Object[0] : args);
			if (result == null || method.getReturnType().isInstance(result)) {
				return result;
			}
			return TypeUtils.cast(result, method.getGenericReturnType(), ParserConfig.getGlobalInstance());
		});
		return type.cast(proxy);
	}

	private static Object invokeObjectMethod(Object proxy, Method method, Object[] args, String serviceName) {
		switch (method.getName()) {
			case "equals":
				return proxy == args[0];
			case "hashCode":
				return System.identityHashCode(proxy);
			default:
				return "ArApService[" + serviceName + "]";
		}
	}
}
