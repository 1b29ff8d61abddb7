/*
 * Adapts the material date-time picker's TimePickerDialog.OnTimeSetListener to a small local
 * interface through a java.lang.reflect dynamic proxy. newInstance returns an object implementing
 * the picker's listener; each call on it lands in invoke, which passes onTimeSet values on to the
 * wrapped listener.
 */
package com.belrazo.binder.ui.util;

import com.belrazo.util.Log;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class TimeSetListenerProxy implements InvocationHandler {
    private OnTimeSetListener listener;

    public interface OnTimeSetListener {
        public void onTimeSet(int hour, int minute, int second);
    }

    public TimeSetListenerProxy(OnTimeSetListener listener) {
        this.listener = listener;
    }

    public static Object newInstance(OnTimeSetListener listener) {
        return Proxy.newProxyInstance(
                TimeSetListenerProxy.class.getClassLoader(),
                new Class[]{TimePickerDialog.OnTimeSetListener.class},
                new TimeSetListenerProxy(listener));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        Log.i("TimeSetListenerProxy", "invoke: method=" + method);
        // Only onTimeSet calls with at least four arguments are forwarded; the first argument is
        // skipped and arguments one to three are read as hour, minute and second.
        if (("onTimeSet").equals(method.getName()) && args.length > 3) {
            if (listener != null) {
                int hour = 0;
                // Any argument that is not an Integer falls back to 0 instead of failing the cast.
                if (args[1] instanceof Integer) {
                    hour = (Integer) args[1];
                }

                int minute = 0;
                if (args[2] instanceof Integer) {
                    minute = (Integer) args[2];
                }
                int second = 0;
                if (args[3] instanceof Integer) {
                    second = (Integer) args[3];
                }
                Log.i("TimeSetListenerProxy", "onTimeSet: hourOfDay={}, minute={}, second={}", hour, minute, second);
                listener.onTimeSet(hour, minute, second);
            }
        }
        // Every call, forwarded or not, returns null.
        return null;
    }
}
