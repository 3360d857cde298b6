#!/usr/bin/env python3
# Build step, run by pom.xml after aapt. Debian's aapt (v1) always gives the attr type id 1, so the
# drawables come out as type 2, while the hand-written R.java holds drawable/icon as 0x7f010000 (the
# id aapt2 gives). With no attr resources, this moves every type of the packed resources down by
# one: the type ids, the type names and the references in resources.arsc and the binary manifest,
# and drops the empty attr type spec.
# Usage: ids.py target/fluxy.ap_
import re
import struct
import sys
import zipfile


def references(b):
    # A Res_value of size 8 and type reference (1) that points into this package (0x7f).
    return re.sub(rb'(\x08\x00\x00\x01..)([\x02-\x7f])\x7f', lambda m: m[1] + bytes([m[2][0] - 1]) + b'\x7f',
                  b, flags=re.S)


def table(b):
    b = bytearray(references(b))
    p = 12
    while struct.unpack_from('<H', b, p)[0] != 0x0200:
        p += struct.unpack_from('<I', b, p + 4)[0]
    # The type names: string i names type i + 1, so each offset takes the next one's place.
    names = p + struct.unpack_from('<I', b, p + 268)[0]
    count = struct.unpack_from('<I', b, names + 8)[0]
    offsets = names + struct.unpack_from('<H', b, names + 2)[0]
    b[offsets:offsets + 4 * (count - 1)] = b[offsets + 4:offsets + 4 * count]
    c, end = p + struct.unpack_from('<H', b, p + 2)[0], p + struct.unpack_from('<I', b, p + 4)[0]
    while c < end:
        size = struct.unpack_from('<I', b, c + 4)[0]
        if struct.unpack_from('<H', b, c)[0] in (0x0201, 0x0202):
            if b[c + 8] == 1:
                if struct.unpack_from('<I', b, c + 12)[0] != 0:
                    sys.exit('ids.py: attr resources would lose their ids')
                del b[c:c + size]
                end -= size
                # The table's and the package's sizes lose the dropped chunk.
                for at in (4, p + 4):
                    struct.pack_into('<I', b, at, struct.unpack_from('<I', b, at)[0] - size)
                continue
            b[c + 8] -= 1
        c += size
    return bytes(b)


with zipfile.ZipFile(sys.argv[1]) as z:
    change = {'resources.arsc': table, 'AndroidManifest.xml': references}
    entries = [(i, change.get(i.filename, bytes)(z.read(i))) for i in z.infolist()]
with zipfile.ZipFile(sys.argv[1], 'w') as z:
    for i, data in entries:
        z.writestr(i, data)
