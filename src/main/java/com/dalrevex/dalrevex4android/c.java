/*
 * Declares a chainable interface: the overloads that take a value return c, while the no-argument
 * a() returns a g.
 */
package com.dalrevex.dalrevex4android;

import android.content.Context;

import java.util.List;

public interface c {
    com.dalrevex.dalrevex4android.a.a.g a();

    c a(Context context);

    c a(String value);

    c a(Throwable throwable);

    c a(List<Object> tags);

    c b();

    c b(String value);

    c c(String value);
}
