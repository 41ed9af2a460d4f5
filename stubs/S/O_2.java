/*
 * Stand-in for media3 (served only as an AAR, and called here by shortened names): the track
 * selection parameters. u holds the audio offload preferences; a() starts a builder from these
 * parameters, whose L sets the preferences and G builds.
 */
package S;

public final class O_2 {
    public final b_2 u;

    public O_2(b_2 u) {
        this.u = u;
    }

    public a_2 a() {
        return new a_2(u);
    }

    public static final class a_2 {
        private b_2 offload;

        a_2(b_2 offload) {
            this.offload = offload;
        }

        public a_2 L(b_2 preferences) {
            offload = preferences;
            return this;
        }

        public O_2 G() {
            return new O_2(offload);
        }
    }

    /** Audio offload preferences: a is the offload mode (0 turns offload off). */
    public static final class b_2 {
        public final int a;

        b_2(int mode) {
            this.a = mode;
        }

        public static final class a_2 {
            private int mode;

            public a_2 e(int mode) {
                this.mode = mode;
                return this;
            }

            public b_2 d() {
                return new b_2(mode);
            }
        }
    }
}
