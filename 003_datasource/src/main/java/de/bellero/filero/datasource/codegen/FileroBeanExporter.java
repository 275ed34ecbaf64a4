package de.bellero.filero.datasource.codegen;

import de.bellero.filero.datasource.FileroClass;
import de.bellero.filero.datasource.FileroConnection;
import de.bellero.filero.datasource.FileroDataSource;
import de.bellero.filero.datasource.FileroException;
import de.bellero.filero.datasource.beans.FileroBean;
import de.bellero.filero.datasource.util.ArgChecks;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class FileroBeanExporter {
   private static final Logger logger = Logger.getLogger(FileroBeanExporter.class.getName());

   private FileroDataSource dataSource;
   private List<String> classNamePatterns;
   private File targetDir;
   private String javaPackageName;
   private String javaClassNamePrefix = "F";
   private String javaClassNameSuffix = "";

   public FileroBeanExporter() {}

   public FileroBeanExporter(FileroDataSource dataSource, File targetDir, String javaPackageName, String... classNamePatterns) {
      setDataSource(dataSource);
      setTargetDir(targetDir);
      setJavaPackageName(javaPackageName);
      setClassNamePatterns(classNamePatterns);
   }

   public FileroBeanExporter(FileroDataSource dataSource, File targetDir, String javaPackageName, List<String> classNamePatterns) {
      setDataSource(dataSource);
      setTargetDir(targetDir);
      setJavaPackageName(javaPackageName);
      setClassNamePatterns(classNamePatterns);
   }

   public FileroBeanExporter setDataSource(FileroDataSource dataSource) {
      this.dataSource = dataSource;
      return this;
   }

   public FileroBeanExporter setClassNamePatterns(String... classNamePatterns) {
      ArgChecks.noNulls(classNamePatterns, "classNamePatterns");
      this.classNamePatterns = new ArrayList<>(Arrays.asList(classNamePatterns));
      return this;
   }

   public FileroBeanExporter setTargetDir(File targetDir) {
      this.targetDir = targetDir;
      return this;
   }

   public FileroBeanExporter setJavaPackageName(String javaPackageName) {
      this.javaPackageName = javaPackageName;
      return this;
   }

   public FileroBeanExporter setClassNamePatterns(List<String> classNamePatterns) {
      ArgChecks.noNulls(classNamePatterns, "classNamePatterns");
      this.classNamePatterns = new ArrayList<>(classNamePatterns);
      return this;
   }

   public FileroBeanExporter setJavaClassNamePrefix(String javaClassNamePrefix) {
      this.javaClassNamePrefix = javaClassNamePrefix;
      return this;
   }

   public FileroBeanExporter setJavaClassNameSuffix(String javaClassNameSuffix) {
      this.javaClassNameSuffix = javaClassNameSuffix;
      return this;
   }

   public void exportBeans() throws FileroException {
      if (dataSource == null) throw new IllegalStateException("a FILERO data source must be specified");
      if (targetDir == null) throw new IllegalStateException("the target directory must be specified");
      if (classNamePatterns == null) throw new IllegalStateException("at least one class name pattern must be specified; use * to export all classes");

      if (logger.isLoggable(Level.INFO))
         logger.info(String.format("Applied class name patterns: %s", classNamePatterns));

      // turn the wildcard patterns into anchored regular expressions
      List<Pattern> patterns = new ArrayList<>();
      for (String pattern: classNamePatterns) {
         pattern = "^" + pattern.replace("*", ".*") + "$";
         patterns.add(Pattern.compile(pattern));
      }

      if (javaPackageName == null) throw new IllegalStateException("the package name must be specified");
      if (javaClassNamePrefix == null) javaClassNamePrefix = "";
      if (javaClassNameSuffix == null) javaClassNameSuffix = "";

      File packageDir = new File(targetDir, javaPackageName.replace(".", "/"));
      if (!packageDir.mkdirs() && !packageDir.isDirectory())
         throw new FileroException("failed to create directory at " + packageDir);
      packageDir.mkdirs();

      Map<String, String> createdBeans = new LinkedHashMap<>();

      try (FileroConnection con = dataSource.getConnection()) {
         for (FileroClass clazz: con.getCatalog().getClasses()) {
            boolean matchedByPattern = false;
            if (classNamePatterns != null) {
               for (Pattern pattern: patterns) {
                  if (pattern.matcher(clazz.getName()).matches()) {
                     matchedByPattern = true;
                     break;
                  }
               }
            } else matchedByPattern = true;
            if (!matchedByPattern) continue;

            String javaClassName = javaClassNamePrefix + clazz.getName() + javaClassNameSuffix;
            createdBeans.put(clazz.getName(), javaClassName);

            File file = new File(packageDir, javaClassName + ".java");

            Writer out = null;
            try {
               out = new OutputStreamWriter(new FileOutputStream(file), Charset.forName("UTF-8"));

               out.write("package ");
               out.write(javaPackageName);
               out.write(";\n\n");

               out.write("import ");
               out.write(FileroBean.class.getName());
               out.write(";\n");
               out.write("import javax.annotation.Generated;\n");
               out.write("\n");

               out.write("@Generated(value=\"");
               out.write(getClass().getName());
               out.write("\", date=\"");
               out.write(Instant.now().toString());
               out.write("\"");
               out.write(")\n");

               out.write("public class " );
               out.write(javaClassName);
               out.write(" extends ");
               out.write(FileroBean.class.getSimpleName());
               out.write("\n");

               out.write("{\n\n");

               for (FileroClass.Attribute<?> att: clazz.getAttributes()) {
                  out.write("   private ");
                  out.write(att.getType().javaType().getName());
                  out.write(" ");
                  out.write(att.getName());
                  out.write(";\n");
               }

               out.write("\n");
               out.write("   public ");
               out.write(javaClassName);
               out.write("() {}\n");
               out.write("\n");

               out.write("   public String getClassName() { return \"");
               out.write(clazz.getName());
               out.write("\"; }\n\n");

               for (FileroClass.Attribute<?> att: clazz.getAttributes()) {
                  out.write("   public ");
                  out.write(att.getType().javaType().getName());
                  out.write(" get");
                  out.write(att.getName().substring(0, 1).toUpperCase());
                  out.write(att.getName().substring(1));
                  out.write("() { return this.");
                  out.write(att.getName());
                  out.write("; }\n");

                  out.write("   public void set");
                  out.write(att.getName().substring(0, 1).toUpperCase());
                  out.write(att.getName().substring(1));
                  out.write("(");
                  out.write(att.getType().javaType().getName());
                  out.write(" ");
                  out.write(att.getName());
                  out.write(") { this.");
                  out.write(att.getName());
                  out.write(" = ");
                  out.write(att.getName());
                  out.write("; }\n");

                  out.write("\n");
               }

               out.write("}\n");
               out.flush();
               out.close();
               out = null;
            } catch (IOException ex) {
               throw new FileroException("failed to create file at " + file, ex);
            } finally {
               if (out != null) try { out.close(); } catch (IOException ex) {}
            }

            if (logger.isLoggable(Level.INFO))
               logger.info(String.format("Exporting Java bean for class %s", clazz.getName()));
         }
      }

      if (createdBeans.isEmpty()) {
         if (logger.isLoggable(Level.WARNING))
            logger.warning("No beans have been exported!");
      }
   }
}
