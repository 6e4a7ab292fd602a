package com.jaldania.jaldania;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "com.jaldania.jaldania.permission.C2D_MESSAGE";
    }
}
