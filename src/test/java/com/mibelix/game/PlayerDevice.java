package com.mibelix.game;

import android.app.Application;
import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.function.BiFunction;

/**
 * Test helper: the player's device of a cloud game, a micro package host in this process. The SDK keeps
 * process-wide singletons, so the device's SDK classes (com.welnevia, com.selteto) and cloud channels
 * (com.tencent.wdminisdk, com.kapai.cmclib) are loaded afresh in a class space of their own, as on a second machine;
 * Android, the other stand-ins and the backend are shared. The host boots the way a WelneViaApplication does and is
 * then driven through BambooMicro, by name.
 */
final class PlayerDevice {
    private final ClassLoader sdk;

    /** The device's classes, not booted. */
    PlayerDevice() {
        sdk = new ClassLoader(PlayerDevice.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.startsWith("com.welnevia.") && !name.startsWith("com.selteto.")
                        && !name.startsWith("com.tencent.wdminisdk.") && !name.startsWith("com.kapai.cmclib.")) {
                    return super.loadClass(name, resolve);
                }
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    if (loaded != null) return loaded;
                    try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
                        if (in == null) throw new ClassNotFoundException(name);
                        byte[] bytes = in.readAllBytes();
                        return defineClass(name, bytes, 0, bytes.length);
                    } catch (IOException e) {
                        throw new ClassNotFoundException(name, e);
                    }
                }
            }
        };
    }

    /** The device's application start: SDK attach and create, with the app's own assets. */
    static PlayerDevice boot(Application app) throws Exception {
        PlayerDevice device = new PlayerDevice();
        Class<?> execute = device.sdk.loadClass("com.welnevia.WelneViaApplication$ApplicationExecute");
        Object boot = execute.getConstructor().newInstance();
        execute.getMethod("attachBaseContext", Application.class, Context.class).invoke(boot, app, app.getBaseContext());
        execute.getMethod("onCreate", Application.class).invoke(boot, app);
        return device;
    }

    /** Calls the static method of that name on one of the device's SDK classes. */
    Object call(String className, String method, Object... args) throws Exception {
        return invoke(sdk.loadClass(className), null, method, args);
    }

    /** A new instance of one of the device's classes, made with its no-argument constructor. */
    Object create(String className) throws Exception {
        return sdk.loadClass(className).getConstructor().newInstance();
    }

    /** Calls the method of that name on an object of the device's classes. */
    Object callOn(Object target, String method, Object... args) throws Exception {
        return invoke(target.getClass(), target, method, args);
    }

    private static Object invoke(Class<?> type, Object target, String method, Object... args) throws Exception {
        for (Method m : type.getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                try {
                    return m.invoke(target, args);
                } catch (InvocationTargetException e) {
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + method);
    }

    /** An implementation of one of the device's SDK interfaces; body gets each call's method name and arguments. */
    Object implement(String interfaceName, BiFunction<String, Object[], Object> body) throws ClassNotFoundException {
        return Proxy.newProxyInstance(sdk, new Class<?>[]{sdk.loadClass(interfaceName)}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "equals":
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "toString":
                    return interfaceName + " of the player's device";
                default:
                    return body.apply(method.getName(), args == null ? new Object[0] : args);
            }
        });
    }
}
