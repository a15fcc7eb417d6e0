// Stand-in for Forge for Minecraft 1.12.1 (the host): written from this project's call sites.
package net.minecraftforge.fml.common.eventhandler;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class EventBus {
    /** Each registered object with one of its @SubscribeEvent methods. */
    public final List<Map.Entry<Object, Method>> handlers = new CopyOnWriteArrayList<>();

    public void register(Object target) {
        for (Method method : target.getClass().getMethods()) {
            if (method.isAnnotationPresent(SubscribeEvent.class) && method.getParameterCount() == 1) {
                // The handler's class may be package-private, as the mods' are.
                method.setAccessible(true);
                handlers.add(Map.entry(target, method));
            }
        }
    }

    /** Hands the event to every handler whose parameter type it is. */
    public void post(Object event) throws ReflectiveOperationException {
        for (Map.Entry<Object, Method> handler : handlers) {
            if (handler.getValue().getParameterTypes()[0].isInstance(event)) {
                handler.getValue().invoke(handler.getKey(), event);
            }
        }
    }
}
