# Stand-in for the maker's on-phone generator and compiler, which are not to be had here. It takes
# the arguments DeviceSetup.runTools passes and prints the markers it reads. The ROM is cut into
# units of bundle.json's unit_bytes, each unit compiles to its SHA-256 digest, and the digests are
# linked behind an ELF64 header for an AArch64 shared object, which LocalGameModule accepts.
import argparse
import hashlib
import json
import os
import struct
import sys


def fail(reason):
    print("SOTS_ERROR:" + reason, flush=True)
    sys.exit(1)


def phase(name):
    print("SOTS_SETUP:" + name, flush=True)


parser = argparse.ArgumentParser()
for option in ("--capsule", "--rom", "--output", "--native-lib-dir"):
    parser.add_argument(option, required=True)
arguments = parser.parse_args()

phase("verify")
try:
    with open(os.path.join(arguments.capsule, "bundle.json"), encoding="utf-8") as source:
        unit_bytes = int(json.load(source)["unit_bytes"])
except (OSError, ValueError, KeyError) as error:
    fail("The setup bundle is unreadable: %s" % error)

phase("runtime")
if not os.path.isdir(os.environ.get("SOTS_PYTHON_HOME", "")):
    fail("The Python home is missing.")

phase("preflight")
try:
    with open(arguments.rom, "rb") as source:
        rom = source.read()
except OSError as error:
    fail("The ROM could not be read: %s" % error.strerror)
if not rom:
    fail("The ROM is empty.")

phase("generate")
units = [rom[start:start + unit_bytes] for start in range(0, len(rom), unit_bytes)]

phase("compile")
objects = []
for done, unit in enumerate(units, 1):
    objects.append(hashlib.sha256(unit).digest())
    print("SOTS_UNITS:%d/%d" % (done, len(units)), flush=True)

print("Linking game", flush=True)
# 64-bit class, little-endian, version 1, type 3 (shared object), machine 0xB7 (AArch64) and a
# 64-byte header.
header = struct.pack("<4sBBBB8xHHIQQQIHHHHHH", b"\x7fELF", 2, 1, 1, 0,
                     3, 0xB7, 1, 0, 0, 0, 0, 64, 0, 0, 0, 0, 0)
with open(arguments.output, "wb") as output:
    output.write(header + b"".join(objects))
