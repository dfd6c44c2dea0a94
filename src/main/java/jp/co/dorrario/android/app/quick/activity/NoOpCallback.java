package jp.co.dorrario.android.app.quick.activity;

import o1.s_2;

import y1.a_2;

import z1.j_2;

final class NoOpCallback extends j_2 implements a_2 {

    /**
     * A shared instance for callers that need a callback but no reaction.
     */
    public static final NoOpCallback instance = new NoOpCallback();

    NoOpCallback() {
        super(0);
    }

    public final void doNothing() {
    }

    @Override
    public Object b() {
        doNothing();
        return s_2.a;
    }
}
