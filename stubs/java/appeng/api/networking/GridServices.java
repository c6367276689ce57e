/* Stand-in for AE2's GridServices: the registry of service classes that every new grid gets one of. */
package appeng.api.networking;

import java.util.LinkedHashMap;
import java.util.Map;

public final class GridServices {
    private static final Map<Class<?>, Class<? extends IGridServiceProvider>> SERVICES = new LinkedHashMap<>();

    private GridServices() {
    }

    public static <T extends IGridServiceProvider> void register(Class<? super T> publicInterface, Class<T> implClass) {
        SERVICES.put(publicInterface, implClass);
    }

    /** Creates one instance of every registered service for the grid, through its constructor taking an IGrid. */
    public static Map<Class<?>, IGridServiceProvider> createServices(IGrid grid) {
        Map<Class<?>, IGridServiceProvider> services = new LinkedHashMap<>();
        SERVICES.forEach((type, implementation) -> {
            try {
                services.put(type, implementation.getConstructor(IGrid.class).newInstance(grid));
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException("Cannot create grid service " + implementation.getName(), failure);
            }
        });
        return services;
    }
}
