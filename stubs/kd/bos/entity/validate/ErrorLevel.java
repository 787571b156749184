/* Stand-in for the ERP platform: how serious a validation message is. */
package kd.bos.entity.validate;

public enum ErrorLevel {
    Warning, Error, FatalError
}
