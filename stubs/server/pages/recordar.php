<!DOCTYPE html>
<html lang="es"><head><meta charset="utf-8"><title>Recordar contraseña</title></head>
<body><h1>Recordar contraseña</h1><p>Escribe tu e-mail y te enviaremos tu contraseña.</p></body></html>
