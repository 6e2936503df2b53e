#!/usr/bin/env python3
"""Build step that Maven runs (generate-sources), after it copied the AAR libraries to target/aar:
puts their classes on the class path, merges their manifests into the app's, packages all resources
with Debian's aapt for Robolectric, and writes each library's R class from the ids aapt gave."""
import glob, io, os, re, subprocess, zipfile

APP = 'biz.tortanix.tmstrack'
T = os.path.abspath('target')
res_dirs, packages, components = ['src/main/res'], set(), []
for aar in sorted(glob.glob(f'{T}/aar/*.aar')):
    with zipfile.ZipFile(aar) as z:
        names = z.namelist()
        for jar in [n for n in names if n == 'classes.jar' or re.match(r'libs/.*\.jar$', n)]:
            zipfile.ZipFile(io.BytesIO(z.read(jar))).extractall(f'{T}/classes')
        manifest = z.read('AndroidManifest.xml').decode()
        application = re.search(r'<application[^>]*>(.*)</application>', manifest, re.S)
        if application:
            components.append(application.group(1).replace('${applicationId}', APP))
        if 'R.txt' in names and z.read('R.txt').strip():
            packages.add(re.search(r'package="([^"]+)"', manifest).group(1))
        res = [n for n in names if n.startswith('res/') and not n.endswith('/')]
        out = f'{T}/aar-res/{os.path.basename(aar)[:-4]}'
        for n in res:
            data = z.read(n)
            if n.startswith('res/values'):
                # aapt v1 knows neither aapt2's short ids nor attributes newer than API 29.
                text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', data.decode())
                data = re.sub(r'\s*<attr name="android:lStar"\s*/>', '', text).encode()
            os.makedirs(os.path.dirname(f'{out}/{n[4:]}'), exist_ok=True)
            open(f'{out}/{n[4:]}', 'wb').write(data)
        if res:
            res_dirs.append(out)

manifest = open('src/main/AndroidManifest.xml').read()
open(f'{T}/AndroidManifest.xml', 'w').write(manifest.replace('</application>', ''.join(components) + '</application>'))
subprocess.run(['aapt', 'package', '-f', '--auto-add-overlay', '-M', f'{T}/AndroidManifest.xml',
                '-I', '/usr/share/android-framework-res/framework-res.apk', *[a for d in res_dirs for a in ('-S', d)],
                '-F', f'{T}/resources.ap_', '-J', T], check=True)

# The app keeps its committed R.java; the libraries get aapt's R under their own package names.
r_java = open(f'{T}/R.java').read()
for package in packages:
    folder = f'{T}/generated-sources/r/{package.replace(".", "/")}'
    os.makedirs(folder, exist_ok=True)
    open(f'{folder}/R.java', 'w').write(r_java.replace(f'package {APP};', f'package {package};'))

os.makedirs(f'{T}/test-classes/com/android/tools', exist_ok=True)
open(f'{T}/test-classes/com/android/tools/test_config.properties', 'w').write(
    f'android_merged_manifest={T}/AndroidManifest.xml\nandroid_resource_apk={T}/resources.ap_\n'
    f'android_custom_package={APP}\n')
