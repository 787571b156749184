/* Stand-in for the ERP platform: the context a validator runs in, handed to extension points. */
package kd.bos.entity.validate;

public class ValidateContext {
}
