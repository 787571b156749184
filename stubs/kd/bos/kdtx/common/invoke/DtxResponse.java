/* Stand-in for the ERP platform: what an EC branch service's doExecute gives back to the transaction. */
package kd.bos.kdtx.common.invoke;

public class DtxResponse {
}
