#!/usr/bin/env python3
"""Moves every resource type of an aapt resource apk down by one type id.

R.java gives the drawables type id 1 (0x7f01....), but Debian's aapt only builds a table whose
first type is attr. So res/values/public.xml pins each type one id higher (drawable 0x7f02....),
and this script then drops the empty attr slot: it removes "attr" from the package's type names
and its empty type chunk, lowers the id of each other type chunk by one, and lowers the type byte
of the app's references in the compiled XML files. Usage: arsc_first_type.py resources.ap_
"""
import re, struct, sys, zipfile

def pool_strings(data, at):
    _, header, size, count, _, flags, start, _ = struct.unpack_from("<HHIIIIII", data, at)
    offsets = struct.unpack_from("<%dI" % count, data, at + header)
    utf8 = flags & 0x100
    out = []
    for off in offsets:
        p = at + start + off
        if utf8:
            p += 2 if data[p] & 0x80 else 1
            n = data[p] if not data[p] & 0x80 else ((data[p] & 0x7f) << 8) | data[p + 1]
            p += 2 if data[p] & 0x80 else 1
            out.append(data[p:p + n].decode("utf-8"))
        else:
            n = struct.unpack_from("<H", data, p)[0]
            out.append(data[p + 2:p + 2 + 2 * n].decode("utf-16-le"))
    return out, size

def utf16_pool(strings):
    body, offsets = b"", []
    for s in strings:
        offsets.append(len(body))
        body += struct.pack("<H", len(s)) + s.encode("utf-16-le") + b"\0\0"
    body += b"\0" * (-len(body) % 4)
    start = 28 + 4 * len(strings)
    return struct.pack("<HHIIIIII", 1, 28, start + len(body), len(strings), 0, 0, start, 0) \
        + struct.pack("<%dI" % len(strings), *offsets) + body

def retype_table(arsc):
    table_header = struct.unpack_from("<H", arsc, 2)[0]
    pool_size = struct.unpack_from("<I", arsc, table_header + 4)[0]
    pkg = table_header + pool_size
    header = struct.unpack_from("<H", arsc, pkg + 2)[0]
    type_at, last_type, key_at = struct.unpack_from("<III", arsc, pkg + 268)
    names, old_size = pool_strings(arsc, pkg + type_at)
    if names[0] != "attr":
        sys.exit("arsc_first_type: the first type is %s, not attr" % names[0])
    new_pool = utf16_pool(names[1:])
    key_size = struct.unpack_from("<I", arsc, pkg + key_at + 4)[0]
    rest = bytearray(arsc[pkg + key_at:pkg + key_at + key_size])
    at = pkg + key_at + key_size
    while at < len(arsc):
        kind, _, size = struct.unpack_from("<HHI", arsc, at)
        chunk = bytearray(arsc[at:at + size])
        at += size
        if kind in (0x0201, 0x0202):
            if chunk[8] == 1:
                continue  # the empty attr type
            chunk[8] -= 1
        rest += chunk
    body = arsc[pkg + header:pkg + type_at] + new_pool + bytes(rest)
    package = bytearray(arsc[pkg:pkg + header])
    struct.pack_into("<I", package, 4, header + len(body))
    struct.pack_into("<III", package, 268, type_at, last_type - 1, type_at + len(new_pool))
    table = bytearray(arsc[:pkg]) + package + body
    struct.pack_into("<I", table, 4, len(table))
    return bytes(table)

def retype_xml(data):
    # Res_value{size 8, res0 0, TYPE_REFERENCE 1, data 0x7fTTEEEE}
    return re.sub(rb"\x08\x00\x00\x01(..)([\x02-\xff])\x7f", lambda m: b"\x08\x00\x00\x01" + m.group(1)
                  + bytes([m.group(2)[0] - 1]) + b"\x7f", data, flags=re.S)

path = sys.argv[1]
with zipfile.ZipFile(path) as source:
    entries = [(info, source.read(info)) for info in source.infolist()]
with zipfile.ZipFile(path, "w") as target:
    for info, data in entries:
        if info.filename == "resources.arsc":
            data = retype_table(data)
        elif info.filename.endswith(".xml"):
            data = retype_xml(data)
        target.writestr(info, data)
