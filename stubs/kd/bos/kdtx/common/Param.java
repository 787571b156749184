/* Stand-in for the ERP platform: the parameter handed to a distributed-transaction (EC) service. */
package kd.bos.kdtx.common;

import java.io.Serializable;

public interface Param extends Serializable {
}
