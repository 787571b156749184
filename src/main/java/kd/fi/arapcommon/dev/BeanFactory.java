/*
 * Creates service objects by class. Every call gives a new instance made with the class's public
 * no-argument constructor, so callers may keep state in it; a class that cannot be made that way
 * fails with an IllegalStateException naming it.
 */
package kd.fi.arapcommon.dev;

public class BeanFactory {

    public static <T> T getBean(Class<T> beanClass) {
        try {
            return beanClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create bean " + beanClass.getName() + ": " + e.getMessage(), e);
        }
    }
}
