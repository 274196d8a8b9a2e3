# Packs the stand-in capsule into the asset ondevice.zip, byte for byte the same on every machine:
# entries in sorted order, one fixed time and mode, and no compression.
import os
import sys
import zipfile

source, target = sys.argv[1], sys.argv[2]
os.makedirs(os.path.dirname(target), exist_ok=True)
names = sorted(os.path.relpath(os.path.join(folder, name), source)
               for folder, _, files in os.walk(source) for name in files)
with zipfile.ZipFile(target, "w") as archive:
    for name in names:
        entry = zipfile.ZipInfo(name, (1980, 1, 1, 0, 0, 0))
        entry.external_attr = 0o644 << 16
        with open(os.path.join(source, name), "rb") as data:
            archive.writestr(entry, data.read())
