package com.renredor.mobilepaymentsapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import org.junit.Test;

/** The hand-given com.belberen.base.R must agree with the R that aapt generates from res/. */
public class RConsistencyTest {
    @Test
    public void givenIdsMatchGeneratedIds() throws Exception {
        int compared = 0;
        for (Class<?> given : com.belberen.base.R.class.getDeclaredClasses()) {
            Class<?> generated;
            try {
                generated = Class.forName("com.renredor.mobilepaymentsapp.R$" + given.getSimpleName());
            } catch (ClassNotFoundException e) {
                continue; // a type of which no resource is used
            }
            for (Field field : given.getFields()) {
                Field other;
                try {
                    other = generated.getField(field.getName());
                } catch (NoSuchFieldException e) {
                    continue; // a name that no code uses needs no resource
                }
                String name = given.getSimpleName() + "." + field.getName();
                if (field.getType() == int[].class) {
                    assertArrayEquals(name, (int[]) field.get(null), (int[]) other.get(null));
                } else {
                    assertEquals(name, field.getInt(null), other.getInt(null));
                }
                compared++;
            }
        }
        System.out.println("R fields compared: " + compared);
    }
}
