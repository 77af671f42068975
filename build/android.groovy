// Host build steps that the Android Gradle plugin would do, run by Maven at `initialize`:
// puts each AAR's classes.jar on the class path, links src/main/res with the AARs' resources into R
// (aapt), and makes the TLS key that the tracker stand-in in stubs/ serves.
import java.util.zip.ZipFile
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def base = project.basedir
def target = new File(project.build.directory)
def aarRoot = new File(target, 'aar')

def unzip = { File zip, File dest ->
    new ZipFile(zip).withCloseable { z ->
        z.entries().each { e ->
            def out = new File(dest, e.name)
            if (e.isDirectory()) { out.mkdirs(); return }
            out.parentFile.mkdirs()
            out.withOutputStream { os -> os << z.getInputStream(e) }
        }
    }
}

def resDirs = []
def packages = []
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(aarRoot, "${a.groupId}-${a.artifactId}-${a.baseVersion}")
    if (!new File(dir, 'AndroidManifest.xml').exists()) unzip(a.file, dir)
    def pkg = (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
    def res = new File(dir, 'res')
    if (res.isDirectory() && res.list().length > 0) {
        resDirs << res
        if (pkg != 'androidx.core') packages << pkg
    }
    def classes = new File(dir, 'classes.jar')
    if (classes.exists()) {
        a.file = classes
        def handler = new DefaultArtifactHandler('aar')
        handler.addedToClasspath = true
        a.artifactHandler = handler
    }
}

// androidx.core's R is kept by hand: its numeric ids are pinned through a public.xml.
def publicDir = new File(target, 'core-public/values')
publicDir.mkdirs()
def entries = []
def type = null
new File(base, 'src/main/java/androidx/core/R.java').eachLine { line ->
    def cls = line =~ /class (\w+) \{/
    if (cls.find()) { type = cls.group(1); return }
    def field = line =~ /public static final int (\w+) = (\d+);/
    if (type && type != 'attr' && type != 'styleable' && field.find()) {
        // R turns the dots of style names into underscores.
        def name = type == 'style' ? field.group(1).replace('_', '.') : field.group(1)
        if (type == 'id') entries << "  <item type=\"id\" name=\"$name\"/>"
        entries << "  <public type=\"$type\" name=\"$name\" id=\"0x${Integer.toHexString(field.group(2) as int)}\"/>"
    }
}
new File(publicDir, 'public.xml').text = "<resources>\n${entries.join('\n')}\n</resources>\n"

def run = { List cmd ->
    def process = new ProcessBuilder(cmd.collect { it.toString() }).redirectErrorStream(true).start()
    def output = process.inputStream.text
    if (process.waitFor() != 0) throw new RuntimeException("${cmd[0]} failed:\n$output")
}

def rDir = new File(target, 'generated-sources/r')
rDir.mkdirs()
def manifest = new File(base, 'src/main/AndroidManifest.xml')
def targetSdk = (manifest.text =~ /targetSdkVersion="(\d+)"/)[0][1]
def aapt = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--min-sdk-version', '21',
            '--target-sdk-version', targetSdk, '-M', manifest, '-I', project.properties['framework.res'],
            '-S', new File(base, 'src/main/res'), '-S', publicDir.parentFile]
resDirs.each { aapt += ['-S', it] }
aapt += ['--custom-package', 'com.calririx.torrenthunter', '--extra-packages', packages.unique().join(':'),
         '-J', rDir, '-F', new File(target, 'resources.ap_')]
run(aapt)

def keyStore = new File(target, 'standin/trackers.p12')
if (!keyStore.exists()) {
    keyStore.parentFile.mkdirs()
    def pass = project.properties['standin.storepass']
    run(["${System.getProperty('java.home')}/bin/keytool", '-genkeypair', '-alias', 'trackers', '-keyalg', 'RSA',
         '-keysize', '2048', '-validity', '3650', '-dname', 'CN=tracker stand-in',
         '-ext', 'SAN=dns:torrentapi.org,dns:1337x.to,dns:www.magnetdl.com,dns:localhost',
         '-storetype', 'PKCS12', '-keystore', keyStore, '-storepass', pass, '-keypass', pass])
}
