/*
 * A spinner that starts with nothing selected and shows its prompt text in that state. setAdapter
 * wraps the given adapter in a dynamic proxy. The proxy's handler answers getView calls for a
 * negative position with an inflated prompt view and forwards every other call to the real
 * adapter. setAdapter then uses reflection to set the AdapterView's next and current selected
 * positions to -1, so the selection starts at -1 instead of the first item.
 */
package com.drarimex.contact.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.content.ContextCompat;

import com.drarimex.contact.R;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class NoDefaultSpinner extends AppCompatSpinner {

    public NoDefaultSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Invocation handler behind the proxy. It holds the wrapped adapter and the getView Method
     * used to recognise which calls to intercept.
     */
    protected class SpinnerAdapterProxy implements InvocationHandler {

        protected SpinnerAdapter adapter;
        protected Method getViewMethod;

        protected SpinnerAdapterProxy(SpinnerAdapter adapter) {
            this.adapter = adapter;

            try {
                // Resolved once so that invoke can compare each incoming Method against it. A
                // lookup failure is rethrown unchecked.
                this.getViewMethod = SpinnerAdapter.class.getMethod("getView", int.class, View.class, ViewGroup.class);
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        protected View getViewOrPrompt(int position, View convertView, ViewGroup parent)
                throws IllegalAccessException {

            // A negative position means nothing is selected. The spinner_item layout is inflated
            // and filled with getPrompt() in the text_shadow color, and the cast assumes that
            // layout's root is a TextView.
            if (position < 0) {
                final TextView v = (TextView) ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.spinner_item, parent, false);
                v.setText(getPrompt());
                v.setTextColor(ContextCompat.getColor(getContext(), R.color.text_shadow));
                return v;
            }
            else {
                return this.adapter.getView(position, convertView, parent);
            }
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            try {

                // Only getView with a negative first argument is intercepted. Everything else,
                // including getDropDownView, goes to the real adapter, so the open list still
                // shows the real items.
                return method.equals(this.getViewMethod) && ((Integer) (args[0])) < 0 ? getViewOrPrompt(((Integer) (args[0])),
                        ((View) (args[1])), ((ViewGroup) (args[2]))) : method.invoke(this.adapter, args);
            }
            catch (InvocationTargetException e) {
                // Unwraps the reflection wrapper so callers see the adapter's own exception.
                throw e.getTargetException();
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected SpinnerAdapter wrapAdapter(SpinnerAdapter adapter) {
        // The proxy implements only SpinnerAdapter, so no other interface of the wrapped adapter
        // is visible through it.
        return ((SpinnerAdapter) Proxy.newProxyInstance(adapter.getClass().getClassLoader(), new Class[]{SpinnerAdapter.class},
                new SpinnerAdapterProxy(adapter)));
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        // This must run first, because AbsSpinner.setAdapter selects position 0 when the adapter
        // has items. The reflective calls below then override that with -1.
        super.setAdapter(wrapAdapter(adapter));
        try {
            // These private AdapterView methods are reached by reflection. Any failure to find or
            // call them is rethrown as a RuntimeException, so setAdapter fails as a whole.
            Method setSelection = AdapterView.class.getDeclaredMethod("setNextSelectedPositionInt", int.class);
            setSelection.setAccessible(true);
            setSelection.invoke(this, -1);
            setSelection = AdapterView.class.getDeclaredMethod("setSelectedPositionInt", int.class);
            setSelection.setAccessible(true);
            setSelection.invoke(this, -1);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
