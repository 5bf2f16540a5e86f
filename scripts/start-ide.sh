#!/bin/bash
# Builds the plug-in, assembles the Eclipse 4.33 IDE from Maven Central bundles under the build directory
# and starts it with the plug-in and its stubs fragment on a workspace there.
# Usage: scripts/start-ide.sh  (needs a display; headless: xvfb-run -a -s "-screen 0 1600x1000x24" scripts/start-ide.sh)
# BUILD_DIR (default: target/ of the project) holds the build, the IDE (ide/) and the workspace (workspace/).
set -euo pipefail

root=$(cd "$(dirname "$0")/.." && pwd)
build=${BUILD_DIR:-$root/target}
ide=$build/ide
plugins=$ide/plugins

mvn -B -q -f "$root/pom.xml" -Dbuild.dir="$build" -DskipTests package

rm -rf "$ide"
mkdir -p "$ide/deps" "$plugins" "$ide/configuration"
mvn -B -q -f "$root/scripts/ide/pom.xml" dependency:copy-dependencies -DoutputDirectory="$ide/deps" \
	-DexcludeArtifactIds=animal-sniffer-annotations,commons-logging,org.eclipse.equinox.launcher

# A manifest header on lines of at most 72 bytes
header() {
	printf '%s: %s\n' "$1" "$2" | fold -w 70 | sed '2,$s/^/ /'
}

# batik and its helpers have no OSGi headers: one wrapper bundle org.apache.batik.css exports all their packages
wrap=$ide/batik
mkdir -p "$wrap/classes"
for j in "$ide"/deps/batik-*.jar "$ide"/deps/xmlgraphics-commons-*.jar "$ide"/deps/xml-apis-ext-*.jar; do
	unzip -q -o "$j" -d "$wrap/classes"
	rm "$j"
done
rm -r "$wrap/classes/META-INF" "$wrap/classes/license"
exports=$(cd "$wrap/classes" && find . -name '*.class' -printf '%h\n' | sort -u | sed 's|^\./||; s|/|.|g' |
	awk '{ printf "%s%s;version=\"%s\"", sep, $0, ($0 ~ /^org\.w3c\.css\.sac/) ? "1.3.0" : "1.17.0"; sep = "," }')
{
	echo "Manifest-Version: 1.0"
	echo "Bundle-ManifestVersion: 2"
	echo "Bundle-SymbolicName: org.apache.batik.css"
	echo "Bundle-Version: 1.17.0"
	header Export-Package "$exports"
	echo "DynamicImport-Package: *"
} > "$wrap/MANIFEST.MF"
jar cfm "$plugins/org.apache.batik.css-1.17.0.jar" "$wrap/MANIFEST.MF" -C "$wrap/classes" .

# commons-jxpath 1.3 needs servlet, beanutils and jdom only for features the IDE does not use
jxpath=$(ls "$ide"/deps/commons-jxpath-*.jar)
header Import-Package "javax.servlet;resolution:=optional,javax.servlet.http;resolution:=optional,\
javax.servlet.jsp;resolution:=optional,javax.xml.parsers,javax.xml.transform,javax.xml.transform.dom,\
org.apache.commons.beanutils;resolution:=optional,org.jdom;resolution:=optional,\
org.jdom.input;resolution:=optional,org.w3c.dom" > "$ide/jxpath.mf"
jar ufm "$jxpath" "$ide/jxpath.mf"

mv "$ide"/deps/*.jar "$plugins"
cp "$build"/com.st.stellar.pinmap.gpiocfg.glsp.editor-*.jar "$plugins"

bundles=()
for j in "$plugins"/*.jar; do
	case $(basename "$j") in
		org.eclipse.osgi-[0-9]*) continue ;;
		org.apache.felix.scr-* | org.eclipse.equinox.common-* | org.eclipse.equinox.event-*) start=@2:start ;;
		org.eclipse.core.runtime-*) start=@start ;;
		*) start= ;;
	esac
	bundles+=("reference\\:file\\:$j$start")
done
{
	echo "osgi.bundles=$(IFS=,; echo "${bundles[*]}")"
	echo "osgi.bundles.defaultStartLevel=4"
	echo "eclipse.application=org.eclipse.ui.ide.workbench"
} > "$ide/configuration/config.ini"

# the GLSP server logs through the Log4j 2 API, here without a Log4j implementation
exec java -Dlog4j2.loggerContextFactory=org.apache.logging.log4j.simple.SimpleLoggerContextFactory \
	-jar "$plugins"/org.eclipse.osgi-[0-9]*.jar -clean -configuration "$ide/configuration" -data "$build/workspace" -consoleLog
