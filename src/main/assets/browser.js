// The script of the web pages: index.html, login/index.html and their ru/ copies.
// Labels come from the page's body data-* attributes, so one script serves every language.
var browser = (function () {
    var dir = '/';

    function label(name) {
        return document.body.getAttribute('data-' + name);
    }

    function get(url, done) {
        var xhr = new XMLHttpRequest();
        xhr.open('GET', url);
        xhr.onload = function () { done(xhr.responseXML); };
        xhr.send();
    }

    function status(xml) {
        var node = xml && xml.getElementsByTagName('status')[0];
        return node != null && node.textContent == 'true';
    }

    function path(abs) {
        return abs.split('/').map(encodeURIComponent).join('/');
    }

    function name(abs) {
        return abs.substring(abs.lastIndexOf('/') + 1);
    }

    function parent(abs) {
        return abs.substring(0, abs.lastIndexOf('/')) || '/';
    }

    function button(text, action) {
        var b = document.createElement('button');
        b.textContent = text;
        b.onclick = action;
        return b;
    }

    function link(text, href) {
        var a = document.createElement('a');
        a.textContent = text;
        a.href = href;
        return a;
    }

    // runs an operation that answers <status>, then shows the folder again
    function change(url) {
        get(url, function (xml) {
            if (!status(xml)) {
                alert(label('failed'));
            }
            show(dir);
        });
    }

    function rename(abs, kind) {
        var to = prompt(label('new-name'), name(abs));
        if (to) {
            change('/rename_' + kind + path(parent(abs)) + '?id=' + encodeURIComponent(name(abs)) +
                   '&name=' + encodeURIComponent(to));
        }
    }

    function move(abs, kind) {
        var to = prompt(label('move-to'), dir);
        if (to) {
            change('/move_' + kind + '/?sid=' + encodeURIComponent(abs) + '&tid=' + encodeURIComponent(to));
        }
    }

    function remove(abs, url) {
        if (confirm(label('remove') + ' ' + name(abs) + '?')) {
            change(url + path(parent(abs)) + '?id=' + encodeURIComponent(name(abs)));
        }
    }

    function item(list, text, buttons) {
        var li = document.createElement('li');
        li.appendChild(text);
        buttons.forEach(function (b) {
            li.appendChild(document.createTextNode(' '));
            li.appendChild(b);
        });
        list.appendChild(li);
    }

    function show(folder) {
        dir = folder;
        document.getElementById('path').textContent = dir;
        get('/tree/?id=' + encodeURIComponent(dir), function (xml) {
            var list = document.getElementById('folders');
            list.innerHTML = '';
            var items = xml ? xml.getElementsByTagName('item') : [];
            Array.prototype.forEach.call(items, function (node) {
                var abs = node.getAttribute('id');
                item(list, link(node.getAttribute('text'), 'javascript:void(0)'), [
                    button(label('rename'), function () { rename(abs, 'folder'); }),
                    button(label('move'), function () { move(abs, 'folder'); }),
                    button(label('remove'), function () { remove(abs, '/remove_folder'); })
                ]);
                list.lastChild.firstChild.onclick = function () { show(abs); return false; };
            });
        });
        get('/grid/?id=' + encodeURIComponent(dir), function (xml) {
            var list = document.getElementById('files');
            list.innerHTML = '';
            var rows = xml ? xml.getElementsByTagName('row') : [];
            Array.prototype.forEach.call(rows, function (node) {
                var abs = node.getAttribute('id');
                item(list, document.createTextNode(name(abs)), [
                    link(label('download'), '/fs' + path(abs)),
                    link(label('view'), '/fs_view' + path(abs)),
                    button(label('rename'), function () { rename(abs, 'file'); }),
                    button(label('move'), function () { move(abs, 'file'); }),
                    button(label('remove'), function () { remove(abs, '/remove_device_file'); })
                ]);
            });
        });
        get('/device_info/?name=device_memory&id=' + encodeURIComponent(dir), function (xml) {
            var memory = xml && xml.getElementsByTagName('memory')[0];
            var mb = function (bytes) { return Math.round(bytes / 1048576) + ' MB'; };
            document.getElementById('memory').textContent = memory ?
                mb(memory.getAttribute('free')) + ' / ' + mb(memory.getAttribute('total')) : '';
        });
    }

    return {
        show: show,
        start: function () { show('/'); },
        up: function () { show(parent(dir)); },
        create: function () {
            var folder = prompt(label('new-folder'));
            if (folder) {
                change('/create_new_folder' + path(dir) + '?id=' + encodeURIComponent(folder));
            }
        },
        lang: function (id) {
            get('/interface_lang/?id=' + id, function () { location.reload(); });
        },
        logout: function () {
            get('/user_logout/', function () { location.href = '/'; });
        },
        login: function () {
            var pass = document.getElementById('password').value;
            get('/user_auth_api/?user_pass=' + encodeURIComponent(pass), function (xml) {
                if (status(xml)) {
                    location.href = '/';
                } else {
                    document.getElementById('wrong').style.display = 'block';
                }
            });
            return false;
        }
    };
})();
