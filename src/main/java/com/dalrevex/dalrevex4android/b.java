/*
 * Declares one method that takes a g and returns a g.
 */
package com.dalrevex.dalrevex4android;

interface b {
    com.dalrevex.dalrevex4android.a.a.g a(com.dalrevex.dalrevex4android.a.a.g report);
}
