/* Stand-in for the ERP platform: the proxy over the plug-ins registered for an SDK extension point. */
package kd.bos.extplugin;

public class PluginProxy<T> {
}
