/*
 * Finds classes annotated with Migration in one package by classpath scanning and turns their
 * public Patch methods into an ordered list of runnable steps. Each step has a major.minor.patch
 * target version. Classes are sorted by their major.minor base version and methods by patch
 * number, so the list runs from oldest to newest and its last entry gives the latest version. Each
 * step gets its class instance lazily from an InstanceProvider shared by all steps of that class.
 * It resolves constructor and method parameters by type from one ArgumentProvider, which callers
 * fill after construction and before running any step.
 */
package org.cyberix.portal.management.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Supplier;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.database.DatabaseVersion;
import org.cyberix.portal.management.database.exception.MigrationException;
import org.cyberix.portal.management.database.migration.Migration;
import org.cyberix.portal.management.database.migration.Patch;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.reflections.ReflectionUtils;
import org.reflections.Reflections;
import org.reflections.ReflectionsException;
import org.reflections.scanners.SubTypesScanner;
import org.reflections.scanners.TypeAnnotationsScanner;
import org.reflections.util.ClasspathHelper;
import org.reflections.util.ConfigurationBuilder;
import org.reflections.util.FilterBuilder;

public class MigrationScanner {

    private static final Logger logger = LogManager.getFormatterLogger();

    /**
     * One registry shared by all steps; it is read only when a step runs, so objects put in after
     * scanning are still found.
     */
    private final ArgumentProvider argumentProvider = new ArgumentProvider();
    private final List<InvokableMigration> migrations;
    private final DatabaseVersion latestVersion;

    public MigrationScanner(String scanPackage) {
        this(scanPackage, null);
    }

    public MigrationScanner(String scanPackage, @Nullable ClassLoader classLoader) {
        // Scanning happens once, here in the constructor, and the list is never rebuilt.
        migrations = scanPackage(scanPackage, classLoader);
        if (migrations.isEmpty()) {
            latestVersion = null;
        } else {
            // The list is sorted ascending, so the last step's target is the highest version; with
            // no migrations latestVersion stays null.
            InvokableMigration lastMigration = migrations.get(migrations.size() - 1);
            latestVersion = lastMigration.getTargetVersion();
        }
    }

    @NotNull
    public List<InvokableMigration> getMigrations() {
        // Returns the internal list itself; when nothing was found it is Collections.emptyList,
        // which cannot be modified.
        return migrations;
    }

    @NotNull
    public List<InvokableMigration> getMigrations(DatabaseVersion from) {
        List<InvokableMigration> filtered = new ArrayList<>();
        for (InvokableMigration migration : migrations) {
            // Keeps steps whose target is strictly after from: from 2.1.3 with steps 2.1.3, 2.1.4
            // and 2.2.0 leaves 2.1.4 and 2.2.0. A legacy from keeps every step.
            if (from.isLegacy() || migration.getTargetVersion().isAfter(from)) {
                filtered.add(migration);
            }
        }
        return filtered;
    }

    @Nullable
    public DatabaseVersion getLatestVersion() {
        return latestVersion;
    }

    @NotNull
    public ArgumentProvider getArgumentProvider() {
        return argumentProvider;
    }

    @NotNull
    private List<InvokableMigration> scanPackage(String scanPackage, @Nullable ClassLoader classLoader) {
        Map<DatabaseVersion, Class<?>> migrationClasses = getMigrationClasses(scanPackage, classLoader);
        if (migrationClasses.isEmpty()) {
            logger.warn("No migrations were found in package " + scanPackage);
            return Collections.emptyList();
        }
        return createMigrations(migrationClasses);
    }

    @NotNull
    private Map<DatabaseVersion, Class<?>> getMigrationClasses(String scanPackage, @Nullable ClassLoader classLoader) {
        Set<Class<?>> migrationClasses = scanPackageClasses(scanPackage, classLoader);

        logger.debug("Migration classes scanned: %s", migrationClasses);
        // The TreeMap orders classes by base version, and that fixes the order of all steps built
        // from it.
        Map<DatabaseVersion, Class<?>> classesMap = new TreeMap<>();
        for (Class<?> migrationClass : migrationClasses) {
            //noinspection ConstantConditions
            Migration annotation = migrationClass.getDeclaredAnnotation(Migration.class);
            int major = annotation.major();
            int minor = annotation.minor();

            // Only major and minor come from the class annotation; patch numbers come from its
            // methods, so the key is major.minor.0.
            DatabaseVersion baseVersion = new DatabaseVersion(major, minor, 0);
            Class<?> duplicate = classesMap.put(baseVersion, migrationClass);
            // Two classes with the same major and minor abort the whole scan with
            // MigrationException.
            if (duplicate != null) {
                throw new MigrationException("Duplicate migration classes found for base version "
                        + major + "." + minor + ": " + duplicate + ", " + migrationClass);
            }
            logger.debug("Migration class %s mapped to the base version %s", migrationClass, baseVersion);
        }
        return classesMap;
    }

    @NotNull
    private Set<Class<?>> scanPackageClasses(String scanPackage, @Nullable ClassLoader classLoader) {
        // Without an explicit loader, the loader that loaded this class is used both to find the
        // package's URLs and to load its classes.
        ClassLoader scanClassLoader = ObjectUtils.defaultIfNull(classLoader, getClass().getClassLoader());
        Reflections reflections = new Reflections(new ConfigurationBuilder()
                .addUrls(ClasspathHelper.forPackage(scanPackage, scanClassLoader))
                .addClassLoader(scanClassLoader)
                .filterInputsBy(new FilterBuilder().includePackage(scanPackage))
                .forPackages(scanPackage)
                .setScanners(new TypeAnnotationsScanner(), new SubTypesScanner(false)));

        try {
            return reflections.getTypesAnnotatedWith(Migration.class);
        } catch (ReflectionsException e) {
            logger.warn("Failed to scan package %s. It is possible the package is empty. Exception: %s",
                    scanPackage, e);
            return Collections.emptySet();
        }
    }

    @NotNull
    private List<InvokableMigration> createMigrations(Map<DatabaseVersion, Class<?>> sortedMigrations) {
        List<InvokableMigration> migrations = new ArrayList<>();
        // forEach on the TreeMap visits base versions in ascending order, and each class adds its
        // steps in patch order, so the whole list stays sorted.
        sortedMigrations.forEach((baseVersion, migrationClass) -> {
            Map<DatabaseVersion, Method> patchMethods = getMigrationMethods(migrationClass, baseVersion);
            // A class with no public Patch methods still adds one no-op step at its base version,
            // so migrating through it records that version.
            if (patchMethods.isEmpty()) {
                migrations.add(InvokableMigration.emptyVersion(baseVersion));
                return;
            }

            // One provider per class: all patch methods of a class run on the same instance, so
            // fields set in one patch are seen by later ones.
            InstanceProvider instanceProvider =
                    new InstanceProvider(migrationClass, baseVersion, argumentProvider);
            patchMethods.forEach((version, method) ->
                    migrations.add(new InvokableMigration(version, instanceProvider, argumentProvider, method)));
        });
        return migrations;
    }

    @NotNull
    private Map<DatabaseVersion, Method> getMigrationMethods(Class<?> migrationClass, DatabaseVersion baseVersion) {
        // Only public methods that carry Patch become steps; other methods of the class are
        // ignored.
        Set<Method> methods = ReflectionUtils.getMethods(migrationClass,
                ReflectionUtils.withAnnotation(Patch.class), ReflectionUtils.withModifier(Modifier.PUBLIC));

        Map<DatabaseVersion, Method> methodsMap = new TreeMap<>();
        for (Method method : methods) {
            Patch annotation = method.getAnnotation(Patch.class);
            int patchVersion = annotation.version();
            // The full version is the base major.minor plus the annotation's patch number: base
            // 3.2.0 and patch 4 give 3.2.4. The description rides on this version object and shows
            // up in the migrator's log line.
            DatabaseVersion version = new DatabaseVersion(baseVersion.getMajor(), baseVersion.getMinor(), patchVersion);
            version.setDescription(annotation.description());
            Method duplicate = methodsMap.put(version, method);
            // Two methods with the same patch number in one class abort the scan.
            if (duplicate != null) {
                throw new MigrationException("Duplicate migration method found for version "
                        + version + ": " + duplicate + ", " + method);
            }
        }
        return methodsMap;
    }

    /**
     * A single step: its target version plus the action that runs it, where apply returns the
     * version reached.
     */
    public static final class InvokableMigration {

        private final DatabaseVersion targetVersion;
        private final Supplier<DatabaseVersion> action;

        private InvokableMigration(DatabaseVersion targetVersion,
                                   InstanceProvider instanceProvider,
                                   ArgumentProvider argumentProvider,
                                   Method method) {
            // Arguments are resolved on every call, but the instance is created only once. The
            // method's own return value is ignored, and the step always reports targetVersion.
            this(targetVersion, () -> {
                try {
                    Object instance = instanceProvider.getInstance();
                    Object[] arguments = argumentProvider.getAll(method.getParameterTypes());
                    method.invoke(instance, arguments);
                    return targetVersion;
                } catch (ReflectiveOperationException e) {
                    throw new MigrationException("Migration invocation failed with exception", e);
                }
            });
        }

        private InvokableMigration(DatabaseVersion targetVersion, Supplier<DatabaseVersion> action) {
            this.targetVersion = targetVersion;
            this.action = action;
        }

        private static InvokableMigration emptyVersion(DatabaseVersion targetVersion) {
            // A no-op step that only reports its version.
            return new InvokableMigration(targetVersion, () -> targetVersion);
        }

        @NotNull
        public DatabaseVersion apply() {
            return action.get();
        }

        @NotNull
        public DatabaseVersion getTargetVersion() {
            return targetVersion;
        }

    }

    /**
     * Creates the migration class instance on first use and caches it for all later steps of that
     * class.
     */
    private static final class InstanceProvider {

        private final Supplier instanceFactory;
        private volatile Object instance;

        private InstanceProvider(Class<?> migrationClass, DatabaseVersion baseVersion,
                                 ArgumentProvider argumentProvider) {
            Constructor<?>[] constructors = migrationClass.getDeclaredConstructors();
            // A class may have at most one declared constructor, so which arguments to pass is
            // never ambiguous.
            if (constructors.length > 1) {
                throw new MigrationException("Migration class for base version " + baseVersion
                        + " cannot have more than 1 declared constructor");
            }

            if (constructors.length == 0) {
                instanceFactory = () -> {
                    try {
                        // Used only when no declared constructor is found; it calls a no-argument
                        // constructor.
                        return migrationClass.getDeclaredConstructor().newInstance();
                    }
                    catch (ReflectiveOperationException e) {
                        throw new MigrationException("Failed to instantiate migration for base version "
                                + baseVersion);
                    }
                };
            } else {
                // Constructor arguments are resolved when the instance is first created, so
                // objects registered after scanning are available here.
                Constructor<?> constructor  = constructors[0];
                // Each parameter type is looked up in the ArgumentProvider, so a constructor
                // taking a Connection receives the connection the migrator registered.
                instanceFactory = () -> {
                    try {
                        Object[] arguments = argumentProvider
                                .getAll(constructor.getParameterTypes());
                        return constructor.newInstance(arguments);
                    } catch (ReflectiveOperationException e) {
                        throw new MigrationException("Failed to instantiate migration ");
                    }
                };
            }
        }

        @NotNull
        private Object getInstance() {
            // Double-checked locking: volatile makes a fully built instance visible to other
            // threads. The lock is the InstanceProvider class itself, so instance creation is
            // serialized across all providers.
            if (instance == null) {
                synchronized (InstanceProvider.class) {
                    if (instance == null) {
                        instance = instanceFactory.get();
                    }
                }
            }
            return instance;
        }

    }

    /**
     * Holds at most one object per runtime class; asking for a type returns a registered object
     * whose class is that type or a subtype of it.
     */
    public static final class ArgumentProvider {

        private final Map<Class<?>, Object> registry = new IdentityHashMap<>();

        /**
         * The field initializer calls this with no arguments, so the registry starts empty.
         */
        private ArgumentProvider(Object... arguments) {
            for (Object argument : arguments) {
                put(argument);
            }
        }

        public void put(@NotNull Object argument) {
            Objects.requireNonNull(argument);
            // Keyed by the exact runtime class: a second object of the same class replaces the
            // first, while objects of different classes coexist even when they share an interface.
            registry.put(argument.getClass(), argument);
        }

        public void putAll(@NotNull Object... arguments) {
            for (Object argument : arguments) {
                put(argument);
            }
        }

        @NotNull
        public Object get(Class<?> argClass) {
            // IdentityHashMap iteration order is unspecified, so if two registered objects both
            // fit argClass, which one is returned is not fixed. Asking for Connection returns a
            // registered object whose class implements Connection.
            for (Class<?> knownArgClass : registry.keySet()) {
                if (argClass.isAssignableFrom(knownArgClass)) {
                    return registry.get(knownArgClass);
                }
            }
            throw new MigrationException("Unable to provide argument of type " + argClass);
        }

        /**
         * Resolves each type in order, so the array lines up with a parameter list; no types give
         * an empty array, and any missing type throws before anything is invoked.
         */
        public Object[] getAll(Class<?>... argClasses) {
            List<Object> argList = new ArrayList<>();
            for (Class<?> argClass : argClasses) {
                argList.add(get(argClass));
            }
            return argList.toArray();
        }

    }

}
