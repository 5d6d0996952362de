/*
 * Holds the C2D_MESSAGE permission name as a string constant for use in code.
 */
package ru.quadatec.food_up;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE=
                "ru.quadatec.food_up.permission.C2D_MESSAGE";
    }
}
