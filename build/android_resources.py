#!/usr/bin/env python3
"""Android part of the Maven build, run in generate-sources.

Unpacks the AARs that maven-dependency-plugin copied (target/aar/main: the app's, target/aar/all:
the app's and the tests'), puts their classes into target/classes (tests' into
target/test-classes), and links the app's res/ with theirs through Debian's aapt (v1) into
target/resources.ap_ and the R classes under target/generated-sources/r. The app keeps its own
src/main/java/.../R.java; the numbers aapt gives the app's resources are checked against it.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

target = os.path.abspath(sys.argv[1])
base = os.path.dirname(target)
aar_dir = os.path.join(target, "aar")
gen = os.path.join(target, "generated-sources", "r")
app_package = "id.valdemex.dbeacon"
framework = "/usr/share/android-framework-res/framework-res.apk"


def unpack_classes(aar, into):
    """Extracts classes.jar and libs/*.jar of one AAR into a class folder."""
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                with z.open(name) as jar_file, zipfile.ZipFile(jar_file) as jar:
                    for entry in jar.namelist():
                        if entry.startswith("META-INF/") and not entry.endswith(".kotlin_module") \
                                and not entry.startswith("META-INF/services/"):
                            continue
                        if not entry.endswith("/"):
                            jar.extract(entry, into)


def fix_values(text):
    """aapt2 syntax in library values files that aapt v1 refuses."""
    text = re.sub(r"<id\s+name=\"([^\"]+)\"\s*/>", r'<item type="id" name="\1"/>', text)
    text = re.sub(r"<id\s+name=\"([^\"]+)\"\s*>\s*</id>", r'<item type="id" name="\1"/>', text)
    text = re.sub(r"<attr\s[^>]*name=\"android:[^>]*>",
                  lambda m: re.sub(r"\s+format=\"[^\"]*\"", "", m.group(0)), text)
    return text


def main():
    main_aars = sorted(glob.glob(os.path.join(aar_dir, "main", "*.aar")))
    main_names = {os.path.basename(a) for a in main_aars}
    test_aars = [a for a in sorted(glob.glob(os.path.join(aar_dir, "all", "*.aar")))
                 if os.path.basename(a) not in main_names]

    classes = os.path.join(target, "classes")
    test_classes = os.path.join(target, "test-classes")
    for aar in main_aars:
        unpack_classes(aar, classes)
    for aar in test_aars:
        unpack_classes(aar, test_classes)

    res_root = os.path.join(aar_dir, "res")
    shutil.rmtree(res_root, ignore_errors=True)
    res_dirs, packages = [], []
    for aar in main_aars:
        name = os.path.basename(aar)[:-4]
        with zipfile.ZipFile(aar) as z:
            names = z.namelist()
            manifest = z.read("AndroidManifest.xml").decode("utf-8")
            r_txt = z.read("R.txt").decode("utf-8") if "R.txt" in names else ""
            has_res = any(n.startswith("res/") and not n.endswith("/") for n in names)
            if has_res:
                out = os.path.join(res_root, name)
                for n in names:
                    if n.startswith("res/") and not n.endswith("/"):
                        z.extract(n, out)
                res_dirs.append(os.path.join(out, "res"))
        if r_txt.strip():
            packages.append(re.search(r'package="([^"]+)"', manifest).group(1))

    app_res = os.path.join(base, "src", "main", "res")
    ids = set()
    for res in [app_res] + res_dirs:
        for path in glob.glob(os.path.join(res, "**", "*.xml"), recursive=True):
            with open(path, encoding="utf-8") as f:
                text = f.read()
            ids.update(re.findall(r"@\+?id/([A-Za-z0-9_.]+)", text))
            if res != app_res and os.path.basename(os.path.dirname(path)).startswith("values"):
                fixed = fix_values(text)
                if fixed != text:
                    with open(path, "w", encoding="utf-8") as f:
                        f.write(fixed)

    ids_dir = os.path.join(res_root, "_ids", "values")
    os.makedirs(ids_dir)
    with open(os.path.join(ids_dir, "ids.xml"), "w", encoding="utf-8") as f:
        f.write("<resources>\n")
        for i in sorted(ids):
            f.write(f'  <item type="id" name="{i}"/>\n')
        f.write("</resources>\n")

    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay",
           "-M", os.path.join(base, "src", "main", "AndroidManifest.xml"), "-I", framework,
           "-S", app_res, "-S", os.path.dirname(ids_dir)]
    for res in res_dirs:
        cmd += ["-S", res]
    assets = os.path.join(base, "src", "main", "assets")
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    cmd += ["-J", gen, "--extra-packages", ":".join(sorted(set(packages))),
            "-F", os.path.join(target, "resources.ap_")]
    subprocess.run(cmd, check=True)

    # The app's R class is the hand-kept one; aapt's must give the same numbers.
    generated = os.path.join(gen, *app_package.split("."), "R.java")
    with open(generated, encoding="utf-8") as f:
        linked = read_r(f.read(), r"public static final int (\w+)=(0x[0-9a-fA-F]+);")
    os.remove(generated)
    with open(os.path.join(base, "src", "main", "java", *app_package.split("."), "R.java")) as f:
        kept = read_r(f.read(), r"public static int (\w+) = (\d+);")
    wrong = [k for k, v in kept.items() if k in linked and linked[k] != v]
    if wrong:
        sys.exit("aapt gave other numbers than R.java for: " + ", ".join(map(".".join, wrong)))


def read_r(text, field):
    """(type, name) -> number for each int field of an R class."""
    numbers, kind = {}, None
    for line in text.splitlines():
        m = re.search(r"static final class (\w+)", line)
        if m:
            kind = m.group(1)
        m = re.search(field, line)
        if m and kind:
            numbers[(kind, m.group(1))] = int(m.group(2), 0)
    return numbers

main()
