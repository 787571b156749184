/* Stand-in for the ERP platform: the event a conversion plug-in gets first, to set up its own variables. */
package kd.bos.entity.botp.plugin.args;

public class InitVariableEventArgs {
}
