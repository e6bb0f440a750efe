package org.brivobex.utils.clazz;

/**
 * One class of a jar or a package directory: its name and the class loaded from it.
 */
public final class ClassDefinition {

    private static final String classSuffix = ".class";

    private final String className;
    private final Class clazz;

    private ClassDefinition(String className, Class clazz){

        this.className = className;
        this.clazz = clazz;

    }

    public static boolean isClassResource(String resource){

        return resource.endsWith(classSuffix);

    }

    /**
     * A jar entry name to a class name: "a/b/C.class" gives "a.b.C".
     */
    public static String resolveClassName(String resource){

        return resource.substring(0, resource.length() - classSuffix.length())
                .replace('/', '.');

    }

    /**
     * The class name of a file under a package directory, read from where the package path starts
     * in the file's path: "/x/classes/a/b/sub/C.class" with "a/b" gives "a.b.sub.C".
     */
    public static String resolveClassName(String packagePath, String file){

        return resolveClassName(file.substring(file.indexOf("/" + packagePath + "/") + 1));

    }

    /**
     * A class name to its path: "a.b.C" gives "a/b/C".
     */
    public static String resolveClassPath(String name){

        return name.replace('.', '/');

    }

    /**
     * Loads the class without initialising it. Null when it cannot be loaded, such as
     * module-info or a class whose super type is missing.
     */
    public static ClassDefinition newInstance(String className, ClassLoader loader){

        try{

            return new ClassDefinition(className, Class.forName(className, false, loader));

        }catch (ClassNotFoundException | LinkageError ignored){

            return null;

        }

    }

    public String getClassName(){

        return className;

    }

    public Class getClazz(){

        return clazz;

    }

    public String getClassPath(){

        return resolveClassPath(className);

    }

    /**
     * True when the class is superClass itself or any subtype of it.
     */
    public boolean isAssignableFrom(Class superClass){

        return superClass.isAssignableFrom(clazz);

    }

}
