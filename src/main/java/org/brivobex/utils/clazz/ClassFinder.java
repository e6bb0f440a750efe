/*
 * Finds the classes stored under the package directories of given marker classes on disk. Each
 * marker's package directory is located through its own class resource and walked by
 * findClassResources. Every class resource path found is turned into a class name and loaded
 * through ClassResourceLoader, and paths that load as null are dropped. The find overloads join
 * the results of all markers in order, and one overload narrows them to a supertype.
 */
package org.brivobex.utils.clazz;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.brivobex.utils.ObjectUtils;

public class ClassFinder {

    /**
     * Marker classes whose packages are scanned. Results are appended in this order with no
     * de-duplication, so naming a package twice yields its classes twice.
     */
    private final Class[] basePackageClasses;

    public ClassFinder(Class... basePackageClasses){

        this.basePackageClasses = basePackageClasses;

    }

    public Class[] find(){

        // Defaults to also walking every sub-directory below each package.
        return find(true);

    }

    public Class[] find(boolean searchChild){

        // Gathers the loaded classes of every marker before they are copied into the returned
        // array.
        List<Class> col = new ArrayList<>();

        for (Class c : basePackageClasses){
            col.addAll(findClasses(c, searchChild));
        }

        return col.stream().toArray(Class[]::new);

    }

    /**
     * Keeps classes that are superClass itself or any subtype of it.
     */
    public Class[] find(Class<?> superClass, boolean searchChild){

        return Arrays.stream(find(searchChild))
                .filter(c -> superClass.isAssignableFrom(c))
                .toArray(Class[]::new);

    }

    private List<Class> findClasses(Class basePackageClass, boolean searchChild){

        String packageName = basePackageClass.getPackage().getName();
        // packagePath is derived by ClassDefinition from the dotted package name and is passed
        // along with each found file path so resolveClassName can build the class name.
        String packagePath = ClassDefinition.resolveClassPath(packageName);
        // A relative empty name resolves to the marker's own package directory. Its URL path is
        // decoded, so escapes such as %20 name the directory on disk.
        String path = basePackageClass.getResource("").getPath();
        File f = new File(URI.create(path).getPath());
        List<String> resources = findClassResources(f, true, searchChild);

        return resources.stream()
                .map(s ->  ClassResourceLoader.getClass(
                    ClassDefinition.resolveClassName(packagePath, s),
                    s
                ))
                .filter(ObjectUtils::isNotNull)
                .collect(Collectors.toList());

    }


    /**
     * Returns the file's own path if it is a class resource, otherwise the class resources below
     * it when list is true. With searchChild false, for example, a sub-directory is visited with
     * list false and, not being a class resource, adds nothing.
     */
    private List<String> findClassResources(File file, boolean list, boolean searchChild){

        List<String> col = new ArrayList<>();

        String path = file.getPath();

        if (ClassDefinition.isClassResource(path)){
            col.add(path);
            return col;
        }

        // The package directory is always listed; its sub-directories only when searchChild.
        if (list){

            File[] fs = file.listFiles();

            // listFiles gives null for a plain file that is not a class resource or for an
            // unreadable directory, and such an entry contributes nothing.
            if (null == fs) return col;

            if (0 == fs.length) return col;

            for (File f : fs){

                // Children are listed only when searchChild is set, which stops the walk one level
                // down for non-recursive searches.
                col.addAll(findClassResources(f, searchChild, searchChild));

            }

        }

        return col;

    }

}
