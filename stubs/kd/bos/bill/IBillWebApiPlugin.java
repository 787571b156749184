/* Stand-in for the ERP platform: marks a class the web API layer may call. */
package kd.bos.bill;

public interface IBillWebApiPlugin {
}
