package com.dalrevex.dalrevex4android;

import android.content.Context;

import java.util.List;

public interface c_2 {
    com.dalrevex.dalrevex4android.a.a.g a();

    c_2 a(Context context);

    c_2 a(String value);

    c_2 a(Throwable throwable);

    c_2 a(List<Object> tags);

    c_2 b();

    c_2 b(String value);

    c_2 c(String value);
}
