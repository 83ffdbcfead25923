/*
 * A privileged action whose run builds a context through ContextFactory.create with an empty
 * argument array.
 */
package Brinotia;

import java.security.PrivilegedAction;

final class FactoryAction
implements PrivilegedAction {
    FactoryAction() {
    }

    @Override
    public Object run() {
        return ContextFactory.create(new Object[0]);
    }
}
