// Stand-in for the LuckPerms mod: the API members the mod calls (user, inherited groups, group name), fed by `group` lines.
package host;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.user.User;
import net.luckperms.api.platform.PlayerAdapter;
import net.luckperms.api.query.QueryOptions;
import net.minecraft.server.level.ServerPlayer;

/**
 * Registered with {@link LuckPermsProvider} the first time the host's FabricLoader is asked whether
 * {@code luckperms} is loaded. Members the mod does not call throw UnsupportedOperationException.
 */
public final class HostLuckPerms {

    private static volatile boolean registered;

    private HostLuckPerms() {
    }

    public static synchronized void register() throws ReflectiveOperationException {
        if (registered) {
            return;
        }
        Method register = LuckPermsProvider.class.getDeclaredMethod("register", LuckPerms.class);
        register.setAccessible(true);
        register.invoke(null, proxy(LuckPerms.class, (m, args) -> switch (m.getName()) {
            case "getPlayerAdapter" -> proxy(PlayerAdapter.class, (m2, args2) -> switch (m2.getName()) {
                case "getUser" -> user((ServerPlayer) args2[0]);
                default -> null;
            });
            default -> null;
        }));
        registered = true;
    }

    private static User user(ServerPlayer player) {
        String name = player.getGameProfile().name();
        QueryOptions options = proxy(QueryOptions.class, (m, args) -> null);
        return proxy(User.class, (m, args) -> switch (m.getName()) {
            case "getUsername", "getFriendlyName" -> name;
            case "getUniqueId" -> player.getUUID();
            case "getQueryOptions" -> options;
            // The QueryOptions argument is ignored, whereas LuckPerms resolves inherited groups
            // under the options it is given.
            case "getInheritedGroups" -> groups(name);
            // The primary group is the first name in the set's iteration order, or `default` for a
            // player with no groups.
            case "getPrimaryGroup" -> groups(name).getFirst().getName();
            default -> null;
        });
    }

    private static List<Group> groups(String player) {
        Set<String> names = HostState.GROUPS.getOrDefault(player.toLowerCase(Locale.ROOT), Set.of("default"));
        List<Group> groups = new ArrayList<>();
        for (String name : names) {
            String group = name.toLowerCase(Locale.ROOT);
            groups.add(proxy(Group.class, (m, args) -> switch (m.getName()) {
                case "getName", "getFriendlyName", "getDisplayName" -> group;
                default -> null;
            }));
        }
        return groups;
    }

    /** A proxy answering the named members; any other abstract member throws. */
    private static <T> T proxy(Class<T> type, Answer answer) {
        InvocationHandler handler = (self, m, args) -> {
            if (m.getDeclaringClass() == Object.class) {
                return switch (m.getName()) {
                    case "equals" -> self == args[0];
                    case "hashCode" -> System.identityHashCode(self);
                    default -> type.getSimpleName() + "@host";
                };
            }
            Object result = answer.answer(m, args);
            // Any non-void member left unanswered throws, whereas LuckPerms implements it.
            if (result == null && m.getReturnType() != void.class) {
                throw new UnsupportedOperationException("LuckPerms stand-in: " + type.getSimpleName() + "." + m.getName());
            }
            return result;
        };
        return type.cast(Proxy.newProxyInstance(HostLuckPerms.class.getClassLoader(), new Class<?>[] {type}, handler));
    }

    @FunctionalInterface
    private interface Answer {
        Object answer(Method method, Object[] args);
    }
}
