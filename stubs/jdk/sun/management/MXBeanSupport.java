/*
 * Stand-in for the JDK-internal sun.management.MXBeanSupport, which JDK 17 does not have:
 * a StandardMBean in MXBean mode over the subclass instance itself.
 */
package sun.management;

import javax.management.StandardMBean;

public class MXBeanSupport extends StandardMBean {
    public <T> MXBeanSupport(Class<T> mxbeanInterface) {
        super(mxbeanInterface, true);
    }
}
