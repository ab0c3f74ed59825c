#!/usr/bin/env python3
"""The Android part of the Maven build (generate-sources), standard library only.

Unpacks the AARs that maven-dependency-plugin copied (classes into target/classes, test-only AARs into
target/test-classes), compiles the app's resources together with every AAR's res with Debian's aapt v1,
writes target/resources.ap_ for Robolectric, and writes the R classes: the full R for both app packages and,
for each AAR package, the symbols its own R.txt lists.
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

ROOT = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else ".")
TARGET = os.path.join(ROOT, "target")
APP_PACKAGES = ["com.cn.oblenex.qqq.other.vip", "com.dralarel.qwq.video.v.sdk"]
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
MANIFEST = os.path.join(ROOT, "src", "main", "AndroidManifest.xml")
APP_RES = os.path.join(ROOT, "src", "main", "res")


def aar_files(folder):
    path = os.path.join(TARGET, folder)
    return sorted(f for f in os.listdir(path) if f.endswith(".aar")) if os.path.isdir(path) else []


def extract_jar(data, dest):
    with zipfile.ZipFile(data) as jar:
        for entry in jar.infolist():
            name = entry.filename
            if entry.is_dir() or name.startswith("META-INF/") or name == "module-info.class":
                continue
            out = os.path.join(dest, name)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            with open(out, "wb") as f:
                f.write(jar.read(entry))


def fix_values(text):
    text = re.sub(r"<id\s+name=\"([^\"]+)\"\s*/>", r'<item type="id" name="\1"/>', text)
    text = re.sub(r"<id\s+name=\"([^\"]+)\"\s*>[^<]*</id>", r'<item type="id" name="\1"/>', text)
    return re.sub(r"<attr\s[^>]*name=\"android:[^>]*>",
                  lambda m: re.sub(r"\s+format=\"[^\"]*\"", "", m.group(0)), text)


def copy_res(src, dest):
    """Copies an AAR's res, rewriting the three things aapt v1 rejects."""
    for folder, _, files in os.walk(src):
        rel = os.path.relpath(folder, src)
        os.makedirs(os.path.join(dest, rel), exist_ok=True)
        for name in files:
            source, out = os.path.join(folder, name), os.path.join(dest, rel, name)
            if not name.endswith(".xml"):
                shutil.copyfile(source, out)
                continue
            with open(source, encoding="utf-8") as f:
                text = f.read()
            if rel.split(os.sep)[0].startswith("values"):
                text = fix_values(text)
            else:
                text = text.replace('"@id/', '"@+id/')
            with open(out, "w", encoding="utf-8") as f:
                f.write(text)


def unpack(aar, dest_classes):
    """Unpacks one AAR once; returns (package, res dir or None, R.txt path or None)."""
    base = os.path.join(TARGET, "aar", aar[:-4])
    stamp = os.path.join(base, ".done")
    if not os.path.exists(stamp):
        shutil.rmtree(base, ignore_errors=True)
        os.makedirs(base)
        with zipfile.ZipFile(os.path.join(TARGET, "aars-all", aar)) as z:
            z.extractall(os.path.join(base, "raw"))
        raw = os.path.join(base, "raw")
        jars = [os.path.join(raw, "classes.jar")]
        libs = os.path.join(raw, "libs")
        if os.path.isdir(libs):
            jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith(".jar")]
        for jar in jars:
            if os.path.exists(jar):
                extract_jar(jar, dest_classes)
        if os.path.isdir(os.path.join(raw, "res")):
            copy_res(os.path.join(raw, "res"), os.path.join(base, "res"))
        open(stamp, "w").close()
    raw = os.path.join(base, "raw")
    with open(os.path.join(raw, "AndroidManifest.xml"), encoding="utf-8") as f:
        package = re.search(r"package=\"([^\"]+)\"", f.read()).group(1)
    res = os.path.join(base, "res")
    rtxt = os.path.join(raw, "R.txt")
    return package, res if os.path.isdir(res) else None, rtxt if os.path.exists(rtxt) else None


def read_symbols(path):
    """R.txt lines: 'int type name value' or 'int[] styleable name { ... }'."""
    symbols = []
    with open(path, encoding="utf-8") as f:
        for line in f:
            parts = line.split(None, 3)
            if len(parts) == 4:
                symbols.append(parts)
    return symbols


def write_r(package, symbols, final):
    by_type = {}
    for kind, rtype, name, value in symbols:
        by_type.setdefault(rtype, []).append((kind, name, value.strip()))
    modifier = "public static final" if final else "public static"
    out = ["package %s;" % package, "", "public final class R {"]
    for rtype in sorted(by_type):
        out.append("    public static final class %s {" % rtype)
        for kind, name, value in by_type[rtype]:
            value = "new int[] " + value if kind == "int[]" else value
            out.append("        %s %s %s = %s;" % (modifier, kind, name, value))
        out.append("    }")
    out.append("}")
    path = os.path.join(TARGET, "generated-sources", "r", *package.split("."), "R.java")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w", encoding="utf-8") as f:
        f.write("\n".join(out) + "\n")


def main():
    main_aars = set(aar_files("aars"))
    libraries = []
    for aar in aar_files("aars-all"):
        dest = os.path.join(TARGET, "classes" if aar in main_aars else "test-classes")
        package, res, rtxt = unpack(aar, dest)
        if aar in main_aars:
            libraries.append((package, res, rtxt))
    gen = os.path.join(TARGET, "aapt")
    os.makedirs(gen, exist_ok=True)
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
               "-M", MANIFEST, "-I", FRAMEWORK]
    for res in [APP_RES] + [res for _, res, _ in libraries if res]:
        if os.path.isdir(res):
            command += ["-S", res]
    command += ["-J", gen, "--output-text-symbols", gen, "-F", os.path.join(TARGET, "resources.ap_")]
    subprocess.run(command, check=True)
    symbols = read_symbols(os.path.join(gen, "R.txt"))
    values = {(rtype, name): (kind, value) for kind, rtype, name, value in symbols}
    for package in APP_PACKAGES:
        write_r(package, symbols, True)
    own = {}
    for package, _, rtxt in libraries:
        if rtxt and package not in APP_PACKAGES:
            names = own.setdefault(package, {})
            for _, t, n, _ in read_symbols(rtxt):
                if (t, n) in values:
                    names[(t, n)] = (values[(t, n)][0], t, n, values[(t, n)][1])
    for package, names in own.items():
        write_r(package, list(names.values()), False)


if __name__ == "__main__":
    main()
