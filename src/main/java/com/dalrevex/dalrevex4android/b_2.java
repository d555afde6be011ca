package com.dalrevex.dalrevex4android;

interface b_2 {
    com.dalrevex.dalrevex4android.a.a.g a(com.dalrevex.dalrevex4android.a.a.g report);
}
