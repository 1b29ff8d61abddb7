package com.belrazo.binder.login;

import com.d.a.l;

/**
 * Holds global bus across different activities with the same process.
 */

public class BusHolder {

    private static final com.d.a.b bus = new com.d.a.b(l.a);

    public static com.d.a.b getBus() {
        return bus;
    }

    private static class TypedValue2 {
        private int type;

        public int getType() {
            return type;
        }

        protected TypedValue2(int type) {
            this.type = type;
        }
    }

    /**
     * Events are dispatched by getType(); LoginManager acts only on type 4101 and expects its
     * payload to be an OAuthLoginFragment.AuthResult.
     */
    public static class TypedEvent extends TypedValue2 {

        public Object payload;

        public TypedEvent(int type) {
            super(type);
        }
    }
}
