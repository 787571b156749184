/* Stand-in for the ERP platform: one row of a data set; typed getters convert leniently. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public interface Row {
    Object get(int index);

    Object get(String field);

    Long getLong(String field);

    Integer getInteger(String field);

    BigDecimal getBigDecimal(String field);

    String getString(String field);

    Date getDate(String field);

    Boolean getBoolean(String field);
}
