/*
 * Loads and indexes the classes of one jar file. getLoader builds a URLClassLoader over the jar,
 * given either as a path or found from a class's code source. getDefinitions opens the jar once,
 * turns each class entry into a ClassDefinition bound to that loader, and caches them in a map
 * keyed by class name that every lookup method reads. When the path cannot be opened as a jar but
 * ends in ".jar!", as a jar nested in another does, the inner jar is first copied to a temporary
 * file and opened from there.
 */
package org.brivobex.utils.clazz;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;

import org.brivobex.utils.ObjectUtils;
import org.brivobex.utils.StringUtils;

public final class JarClassLoader {

    private static final String tempFileDir = "tmp/";

    private static final String suffixInJarDir = "!";
    private static final String suffixInJar = ".jar!";
    private static final String suffixJar = ".jar";
    private static final String jarScheme = "jar:";

    /**
     * Bytes read per step when copying a nested jar out to disk.
     */
    private static final int cacheBufferSize = 2048;

    private final Object sync = new Object();

    private final File jarFile;
    private final ClassLoader classLoader;

    /**
     * Volatile, so a thread passing the unlocked null check in getDefinitions sees the map fully
     * built by the thread that set it.
     */
    private volatile Map<String, ClassDefinition> definitions;

    private JarClassLoader(
            File jarFile,
            ClassLoader classLoader
    ){

        this.jarFile = jarFile;
        this.classLoader = resolveClassLoader(classLoader);

    }

    private ClassLoader resolveClassLoader(ClassLoader classLoader){

        return classLoader;

    }

    /**
     * The path is used both as the jar to read entries from and as the URLClassLoader's only URL,
     * with this class's loader as parent.
     */
    public static JarClassLoader getLoader(String url)
            throws MalformedURLException
    {

        File jarFile = new File(url);

        URLClassLoader l = URLClassLoader.newInstance(
                new URL[] { jarFile.toURI().toURL() },
                JarClassLoader.class.getClassLoader()
        );

        return new JarClassLoader(jarFile, l);

    }

    public static JarClassLoader getLoader(Class<?> packageBaseClass)
            throws MalformedURLException
    {

        String jarUrl = resolveLocationJar(packageBaseClass);

        return getLoader(jarUrl);

    }

    private static String resolveLocationJar(Class<?> packageBaseClass){

        URL location = packageBaseClass.getProtectionDomain()
                .getCodeSource()
                .getLocation();

        // A plain file's path is decoded, so escapes such as %20 name the jar on disk. A nested
        // jar's path keeps its URL form, as it is opened as a URL again.
        return "file".equals(location.getProtocol())
                ? URI.create(location.getPath()).getPath()
                : location.getPath();

    }

    public String[] getClassPath()
            throws IOException
    {

        return getDefinitions().values().stream()
                .filter(ObjectUtils::isNotNull)
                .map(ClassDefinition::getClassPath)
                .toArray(String[]::new);

    }

    public Class[] findClasses()
            throws IOException
    {

        return getDefinitions().values().stream()
                .filter(ObjectUtils::isNotNull)
                .map(ClassDefinition::getClazz)
                .toArray(Class[]::new);

    }

    /**
     * Null, empty and unknown names all throw ClassNotFoundException with no message.
     */
    public Class findClass(String className)
            throws IOException, ClassNotFoundException
    {

        if (StringUtils.isNullOrEmpty(className)){

            throw new ClassNotFoundException();

        }

        Map<String, ClassDefinition> map = getDefinitions();

        if (map.containsKey(className)){

            return map.get(className).getClazz();

        }

        throw new ClassNotFoundException();

    }

    /**
     * Reads the cached map, where non-class entries were already dropped, and keeps the
     * definitions whose isAssignableFrom check passes for superClass.
     */
    public Class[] findClasses(Class superClass)
            throws IOException
    {

        return getDefinitions()
                .values().stream()
                .filter(d -> d.isAssignableFrom(superClass))
                .map(ClassDefinition::getClazz)
                .toArray(Class[]::new);

    }

    /**
     * The map is built once under sync, and later calls return the same map. toMap throws
     * IllegalStateException if two entries give the same class name.
     */
    public Map<String, ClassDefinition> getDefinitions()
            throws IOException
    {

        if (ObjectUtils.isNull(definitions)){

            synchronized (sync){

                // Checked again inside the lock so that two threads racing past the first check
                // build the map only once.
                if (ObjectUtils.isNull(definitions)){

                    definitions = loadDefinitions().stream()
                            .filter(ObjectUtils::isNotNull)
                            .collect(Collectors.toMap(ClassDefinition::getClassName, d -> d));

                }

            }

        }

        return definitions;

    }

    /**
     * Opens the jar, walks all of its entries, and closes it in finally even if loading an entry
     * throws. If no jar can be opened the list is empty, so the map ends up empty.
     */
    private List<ClassDefinition> loadDefinitions()
            throws IOException
    {

        List<ClassDefinition> col = new ArrayList<>();

        JarFile f = resolveJarFile(jarFile, true);

        if (Objects.nonNull(f)){

            try{

                Enumeration<JarEntry> entries = f.entries();

                while (entries.hasMoreElements()){

                    // Non-class entries add null here and are filtered out in getDefinitions.
                    col.add(loadDefinition(entries.nextElement(), classLoader));

                }

            }finally {

                f.close();

            }

        }

        return col;

    }

    /**
     * inJar allows exactly one fallback: the nested-jar path calls back with false, so a copied
     * file that still fails to open gives null instead of looping.
     */
    private JarFile resolveJarFile(File file, boolean inJar){

        if (Objects.isNull(file)){

            return null;

        }

        try{

            return new JarFile(file);

        }catch (IOException ignored){

            if (inJar){

                return resolveJarFileInJar(file);

            }else {

                return null;

            }

        }

    }

    private JarFile resolveJarFileInJar(File fileInJar){

        File f = unzipJar(fileInJar);

        return resolveJarFile(f, false);

    }

    // Copies a jar nested inside another jar to a temporary file.
    private File unzipJar(File fileInJar){

        // Any failure while copying, including a null temp file or a read error, returns null,
        // which resolveJarFile then turns into an empty entry list.
        if (Objects.isNull(fileInJar)){

            return null;

        }

        InputStream is = null;
        FileOutputStream fo = null;

        try{

            File f = resolveUnzipFile(fileInJar);

            if (Objects.isNull(f)){

                return null;

            }

            fo = new FileOutputStream(f);
            is = resolveFileInJarInputStream(fileInJar);

            int eof = -1;
            int l;
            byte[] buffer = new byte[cacheBufferSize];

            // Copies in cacheBufferSize chunks until read reports end of stream (-1), then returns
            // the finished copy.
            while(true){

                l = is.read(buffer);

                if (eof == l){

                    return f;

                }

                fo.write(buffer, 0, l);

            }

        }catch (Exception ignored){

            return null;

        }finally {

            if (Objects.nonNull(is)){
                try{
                    is.close();
                }catch (Exception ignored){}
            }

            if (Objects.nonNull(fo)){
                try{
                    fo.close();
                }catch (Exception ignored){}
            }

        }

    }


    private InputStream resolveFileInJarInputStream(File fileInJar)
            throws Exception
    {

        String path = fileInJar.getPath();

        // Cuts the path at its last "!" and adds the jar scheme. For example,
        // "file:/app/outer.jar!/lib/inner.jar!" becomes "jar:file:/app/outer.jar!/lib/inner.jar",
        // whose stream is the inner jar's bytes.
        path = jarScheme + path.substring(0, path.lastIndexOf(suffixInJarDir));

        URL url = new URL(path);

        return url.openStream();

    }

    private File resolveUnzipFile(File file){

        String path = file.getPath();

        // Only paths ending in ".jar!" are treated as nested jars; any other path gets no copy.
        if (!path.endsWith(suffixInJar)){

            return null;

        }

        try{

            // Taking the relative path out of its absolute URI form leaves the working-directory
            // prefix. For example, "file:/app/outer.jar!/lib/inner.jar!" leaves "/cwd/", and the
            // copy goes to "/cwd/tmp/inner/<random>.jar".
            path = file.toURI().getPath().replace(path, "");

            String fn = file.getName().replace(suffixInJar, "");

            path += (tempFileDir + fn);

            File f = new File(path);

            if (!f.exists()){

                f.mkdirs();

            }

            // The random name keeps separate copies of the same inner jar from overwriting each
            // other.
            fn = (path + "/" + UUID.randomUUID().toString() + suffixJar);

            f = new File(fn);

            if (!f.exists()){

                f.createNewFile();

            }

            return f;

        }catch (IOException ignored){

            return null;

        }

    }

    /**
     * Directories and non-class resources yield null, and class entries become a definition bound
     * to the jar's loader.
     */
    private ClassDefinition loadDefinition(JarEntry entry, ClassLoader loader){

        String res = entry.getName();

        if (ClassDefinition.isClassResource(res)){

            String className = ClassDefinition.resolveClassName(res);

            return ClassDefinition.newInstance(className, loader);

        }

        return null;

    }

}
