// Unpacks every resolved AAR to <build>/aars/<g>_<a>/ and explodes its jars into <build>/classes.
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
def aarRoot = new File(project.build.directory, 'aars')
def classesDir = new File(project.build.outputDirectory)
def stamp = new File(aarRoot, '.stamp')
def aars = project.artifacts.findAll { it.type == 'aar' }.sort { it.id }
def key = aars.collect { it.id }.join('\n')
if (stamp.isFile() && stamp.text == key && classesDir.isDirectory()) {
  log.info("AARs already unpacked (${aars.size()})"); return
}
aarRoot.mkdirs(); classesDir.mkdirs()
def keep = { String n -> n == 'classes.jar' || n == 'R.txt' || n == 'AndroidManifest.xml' ||
             (n.startsWith('libs/') && n.endsWith('.jar')) || n.startsWith('res/') }
int files = 0
def clashes = []
aars.each { a ->
  def dir = new File(aarRoot, "${a.groupId}_${a.artifactId}")
  new ZipFile(a.file).withCloseable { zf ->
    zf.entries().each { e ->
      if (e.directory || !keep(e.name)) return
      def out = new File(dir, e.name); out.parentFile.mkdirs()
      out.withOutputStream { os -> os << zf.getInputStream(e) }
    }
  }
  def jars = [new File(dir, 'classes.jar')] + (new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') } ?: [])
  jars.findAll { it.isFile() }.each { j ->
    new ZipInputStream(j.newInputStream()).withCloseable { zin ->
      def e
      while ((e = zin.nextEntry) != null) {
        if (e.directory || e.name == 'META-INF/MANIFEST.MF') continue
        def out = new File(classesDir, e.name)
        def bytes = zin.readAllBytes()
        if (out.exists()) {
          if (e.name.startsWith('META-INF/services/')) { if (!out.text.endsWith('\n')) out.append('\n'); out.append(bytes); continue } // merge service lists
          // KMP stub AARs (e.g. org.jetbrains.compose.*-android) carry an empty
          // META-INF/<name>.kotlin_module with the same name as the real one: keep the larger file
          if (e.name.endsWith('.kotlin_module') && out.length() >= bytes.length) continue
          if (!e.name.endsWith('.kotlin_module') && !Arrays.equals(out.bytes, bytes)) clashes << e.name
        }
        out.parentFile.mkdirs(); out.bytes = bytes; files++
      }
    }
  }
}
if (clashes) log.warn("AAR class-path files overwritten with different content: ${clashes.size()} ${clashes.take(10)}")
stamp.text = key
log.info("Unpacked ${aars.size()} AARs, ${files} class-path files into ${classesDir}")
