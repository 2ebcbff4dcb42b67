// 1. Copies src/main/java to <build>/src-main, less the globs of the pom's excluded.sources.
// 2. Builds the resources with Debian's aapt: the app's res and manifest plus every AAR's res, linked against
//    framework-res.apk (API 29), into <build>/app.ap_ and R.java for the app and every library package.
// 3. Compiles the R classes into <build>/classes, and tells Robolectric where the manifest and the APK are.
import java.nio.file.FileSystems
import java.nio.file.Files
import javax.tools.ToolProvider

def base = project.basedir
def build = new File(project.build.directory)
def classes = new File(project.build.outputDirectory)

// 1. sources
def srcRoot = new File(base, 'src/main/java')
def out = new File(build, 'src-main')
def globs = (project.properties['excluded.sources'] ?: '').readLines()*.trim().findAll { it && !it.startsWith('#') }
def fs = FileSystems.getDefault()
def matchers = globs.collect { fs.getPathMatcher('glob:' + it) }
// -Dbuild.include=glob,glob compiles listed files anyway (to see their errors while working on them)
def forced = (System.getProperty('build.include') ?: '').split(',')*.trim().findAll { it }.collect { fs.getPathMatcher('glob:' + it) }
// -Dbuild.skip=glob,glob keeps files out even when build.include names them (the versions left out on purpose)
def kept2 = (System.getProperty('build.skip') ?: '').split(',')*.trim().findAll { it }.collect { fs.getPathMatcher('glob:' + it) }
out.deleteDir(); out.mkdirs()
int kept = 0, left = 0
srcRoot.eachFileRecurse(groovy.io.FileType.FILES) { f ->
  def rel = srcRoot.toPath().relativize(f.toPath())
  if (matchers.any { it.matches(rel) } && !(forced.any { it.matches(rel) } && !(f.name ==~ /.*\.\d+\.kt/) && !kept2.any { it.matches(rel) })) { left++; return }
  def t = new File(out, rel.toString()); t.parentFile.mkdirs()
  Files.copy(f.toPath(), t.toPath()); kept++
}
log.info("Sources: ${kept} kept, ${left} left out by excluded.sources")
// The app's classes from an earlier compile are removed, so that no stale class of a moved or changed
// declaration stays on the class path (the R classes of the app package are kept).
def appClasses = new File(classes, 'com/braretix/coachsante')
if (appClasses.isDirectory()) appClasses.eachFileRecurse(groovy.io.FileType.FILES) { f ->
  if (!(f.parentFile == appClasses && (f.name == 'R.class' || f.name.startsWith('R$')))) f.delete()
}
// test sources: src/test/kotlin (the globs of test.sources) and the stand-ins of stubs/
def testOut = new File(build, 'src-test')
new File(project.build.testOutputDirectory).deleteDir()   // no stale test classes
testOut.deleteDir(); testOut.mkdirs()
def testMatchers = (System.getProperty('test.sources') ?: project.properties['test.sources'] ?: '**').split(',')*.trim().collect { fs.getPathMatcher('glob:' + it) }
[[new File(base, 'src/test/kotlin'), testMatchers], [new File(base, 'stubs'), [fs.getPathMatcher('glob:**')]]].each { pair ->
  def root = pair[0]
  if (!root.isDirectory()) return
  root.eachFileRecurse(groovy.io.FileType.FILES) { f ->
    def rel = root.toPath().relativize(f.toPath())
    if (!(f.name.endsWith('.kt') || f.name.endsWith('.java')) || !pair[1].any { it.matches(rel) }) return
    def t = new File(testOut, rel.toString()); t.parentFile.mkdirs()
    Files.copy(f.toPath(), t.toPath())
  }
}

// 2. resources
def aarRoot = new File(build, 'aars')
def appRes = new File(base, 'src/main/res')
def manifest = new File(base, 'src/main/AndroidManifest.xml')
def gen = new File(build, 'generated-sources/r')
def apk = new File(build, 'app.ap_')
def stampFile = new File(build, 'aapt.stamp')
def inputs = [manifest]
[appRes, new File(base, 'src/main/assets')].findAll { it.isDirectory() }.each { d -> d.eachFileRecurse(groovy.io.FileType.FILES) { inputs << it } }
def stamp = inputs.collect { "${it.path}:${it.lastModified()}:${it.length()}" }.sort().join('\n') + new File(aarRoot, '.stamp').text
if (!(stampFile.isFile() && stampFile.text == stamp && apk.isFile())) {
  def libRes = new File(build, 'aapt/res')
  libRes.deleteDir(); libRes.mkdirs()
  def packages = []
  def resDirs = []
  aarRoot.listFiles().findAll { it.isDirectory() }.sort { it.name }.each { lib ->
    def m = new File(lib, 'AndroidManifest.xml')
    if (m.isFile()) {
      def pkg = (m.text =~ /package="([^"]+)"/)
      if (pkg.find()) packages << pkg.group(1)
    }
    def res = new File(lib, 'res')
    if (!res.isDirectory()) return
    def copy = new File(libRes, lib.name)
    res.listFiles().each { d ->
      // framework-res.apk is API 29: folders for newer platforms name attributes it does not know
      def v = (d.name =~ /-v(\d+)/)
      if (v.find() && (v.group(1) as int) > 29) return
      d.eachFile { f ->
        def t = new File(copy, "${d.name}/${f.name}"); t.parentFile.mkdirs()
        if (d.name.startsWith('values')) t.text = f.getText('UTF-8').replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
        else Files.copy(f.toPath(), t.toPath())
      }
    }
    resDirs << copy
  }
  gen.deleteDir(); gen.mkdirs()
  def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-J', gen.path, '-M', manifest.path]
  if (appRes.isDirectory()) cmd += ['-S', appRes.path]
  def assets = new File(base, 'src/main/assets')
  if (assets.isDirectory()) cmd += ['-A', assets.path]
  resDirs.each { cmd += ['-S', it.path] }
  cmd += ['--extra-packages', packages.unique().findAll { it != 'com.braretix.coachsante' }.join(':'),
          '-I', project.properties['framework.res'], '-F', apk.path]
  // Library values may name android: attributes newer than API 29 (android:lStar, ...): each one that aapt
  // reports unknown is dropped from the library copies, and aapt runs again.
  for (int attempt = 0; ; attempt++) {
    def p = new ProcessBuilder(cmd).redirectErrorStream(true).start()
    def text = p.inputStream.text
    if (p.waitFor() == 0) break
    def unknown = (text =~ /(?:find attribute|No resource found that matches the given name: attr) '?android:(\w+)/).collect { it[1] }.unique()
    if (!unknown || attempt > 20) throw new RuntimeException("aapt failed:\n" + text)
    log.info("aapt: dropping newer android attributes ${unknown} from library values")
    resDirs.each { d ->
      d.eachFileRecurse(groovy.io.FileType.FILES) { f ->
        if (!f.parentFile.name.startsWith('values')) return
        def t = f.getText('UTF-8'), t0 = t
        unknown.each { a ->
          t = t.replaceAll(/<attr name="android:${a}"\s*\/>/, '')
               .replaceAll(/(?s)<item name="android:${a}">[^<]*<\/item>/, '')
        }
        if (t != t0) f.setText(t, 'UTF-8')
      }
    }
  }
  // 3. the R classes
  def javaFiles = []
  gen.eachFileRecurse(groovy.io.FileType.FILES) { if (it.name.endsWith('.java')) javaFiles << it.path }
  classes.mkdirs()
  def rc = ToolProvider.getSystemJavaCompiler().run(null, null, null,
      (['-nowarn', '--release', '17', '-d', classes.path] + javaFiles) as String[])
  if (rc != 0) throw new RuntimeException('javac of R.java failed')
  stampFile.text = stamp
  log.info("aapt: ${resDirs.size()} library res folders, ${packages.size()} packages, ${javaFiles.size()} R classes")
}
def cfg = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
cfg.text = "android_merged_manifest=${manifest.path}\nandroid_resource_apk=${apk.path}\nandroid_custom_package=com.braretix.coachsante\n"
