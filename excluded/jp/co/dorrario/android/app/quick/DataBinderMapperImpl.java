/*
 * Data binding mapper that declares no bindings of its own. Through a(), it lists the base
 * adapters library mapper as its single dependency, created fresh on each call.
 */
package jp.co.dorrario.android.app.quick;

import android.util.SparseIntArray;

import androidx.databinding.a_2;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends a_2 {

    private static final SparseIntArray emptyMap = new SparseIntArray(0);

    public DataBinderMapperImpl() {
    }

    @Override
    public List a() {
        ArrayList list = new ArrayList(1);
        list.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return list;
    }
}
